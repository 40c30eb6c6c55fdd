package com.aldevex.http;

public interface DistanceCallback {
	public void onDistance(double miles);
}
