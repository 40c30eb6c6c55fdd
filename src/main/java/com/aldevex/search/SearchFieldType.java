package com.aldevex.search;

import java.util.HashMap;
import java.util.Map;

/**
 * Names how a search field holds its value, parsed from its string form;
 * WidgetType.getFieldWidgetType uses it to pick a widget when none is named.
 */
public enum SearchFieldType
{
	UNKNOWN("Unknown"),
	OPTION_LIST("OptionList"),
	DATE("Date"),
	CHECKBOX("Checkbox"),
	MIN_RANGE("MinRange"),
	MAX_RANGE("MaxRange"),
	MIN_MAX_RANGE("MinMaxRange");

	private static final Map<String, SearchFieldType> nameMap = new HashMap<String, SearchFieldType>();

	static {
		for (SearchFieldType type : values()) {
			nameMap.put(type.name, type);
		}
	}

	private final String name;

	private SearchFieldType(final String name) {
		this.name = name;
	}

	/**
	 * Null and unmatched names, which are case-sensitive, give UNKNOWN, so callers never get null.
	 */
	public static SearchFieldType fromString(String name) {
		if (null != name && nameMap.containsKey(name)) {
			return nameMap.get(name);
		}
		else {
			return UNKNOWN;
		}
	}

	public String toString() {
		return this.name;
	}
}
