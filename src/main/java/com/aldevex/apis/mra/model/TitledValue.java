/*
 * Pairs a value with an optional title.
 */
package com.aldevex.apis.mra.model;

public class TitledValue {
	private String value;
	private String title;

	public TitledValue(String value, String title) {
		this.value = value;
		this.title = title;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Only null counts as missing; an empty title still returns true.
	 */
	public boolean hasTitle() {
		return title != null;
	}
}
