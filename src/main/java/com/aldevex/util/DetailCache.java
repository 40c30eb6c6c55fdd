package com.aldevex.util;

import com.aldevex.search.HomeAnnotation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Accommodates holding on to listing data for any listings that have been seen
 * in the current user session that have had their details loaded.
 *
 */
public class DetailCache extends LinkedHashMap<Integer, HomeAnnotation> {

	private static final long serialVersionUID = 7281588440867671747L;

	// magic number
	final static int MAX_ENTRIES = 1000;

	public DetailCache() {
		// Access order is on, so get() refreshes an entry and eviction drops the least recently
		// used listing.
		super(100, 0.7F, true);
	}

	public void removeCache() {
		clear();
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<Integer, HomeAnnotation> eldest) {
		// An insert that takes the size to 1001 evicts exactly one eldest entry.
		return size() > MAX_ENTRIES;
	}

}
