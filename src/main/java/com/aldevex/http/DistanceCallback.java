/*
 * Callback that reports a task's progress as a fraction.
 */
package com.aldevex.http;

public interface DistanceCallback {
	public void onProgress(double fraction);
}
