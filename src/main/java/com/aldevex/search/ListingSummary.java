package com.aldevex.search;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds a listing's key, label and priority copied from a HomeAnnotation: its MLS value, its
 * property status and its price.
 */
public class ListingSummary {
	private String key;
	private int priority;
	private String label;

	public ListingSummary(HomeAnnotation root) {
		key = root.getMls();
		label = root.getPropertyStatus();

		priority = root.getPrice();

		System.currentTimeMillis();
	}

	public String getKey() {
		return key;
	}

	public int getPriority() {
		return priority;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object o) {
		// Only key counts, so two summaries with one MLS but different price or status are equal
		// in sets and maps.
		if (o == null || !(o instanceof ListingSummary)) return false;
		return key.equals(((ListingSummary)o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
}
