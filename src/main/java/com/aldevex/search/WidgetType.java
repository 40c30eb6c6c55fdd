/*
 * Names the input widget for a search field and parses it from a string; getFieldWidgetType lets a
 * named widget win and otherwise derives one from the field's SearchFieldType.
 */
package com.aldevex.search;

import java.util.HashMap;
import java.util.Map;

public enum WidgetType
{
	UNKNOWN("Unknown"),
	OPTION_PICKER("OptionPicker"),
	DATE_PICKER("DatePicker"),
	CHECKBOX("Checkbox"),
	RANGE_PICKER("RangePicker"),
    SLIDER("Slider"),
    TOGGLE_SWITCH("ToggleSwitch");


    private static final Map<String, WidgetType> nameMap = new HashMap<String, WidgetType>();
    static {
        for (WidgetType type : values()) {
            nameMap.put(type.name, type);
        }
    }

    private final String name;


    private WidgetType(final String n) {
        name = n;
    }

    /**
     * Null and unmatched names give UNKNOWN, which getFieldWidgetType reads as no widget named.
     */
    public static WidgetType fromString(String name) {
    	if (null != name && nameMap.containsKey(name)) {
    		return nameMap.get(name);
		}
    	else {
    		return WidgetType.UNKNOWN;
		}
    }

	/**
	 * E.g. ("Slider", DATE) gives SLIDER, while (null, MIN_RANGE) gives RANGE_PICKER; an UNKNOWN
	 * field type leaves UNKNOWN, and SLIDER and TOGGLE_SWITCH come only from naming them.
	 */
	public static WidgetType getFieldWidgetType(String specifiedType, SearchFieldType fieldType) {
    	WidgetType widgetType = WidgetType.fromString(specifiedType);

    	if (widgetType == WidgetType.UNKNOWN) {
    		switch (fieldType) {
    		  case CHECKBOX:
    		      widgetType = WidgetType.CHECKBOX;
    		      break;
    		  case DATE:
    		      widgetType = WidgetType.DATE_PICKER;
    		      break;
    		  case MIN_MAX_RANGE:
    		  case MIN_RANGE:
    		  case MAX_RANGE:
    		      widgetType = WidgetType.RANGE_PICKER;
    		      break;
    		  case OPTION_LIST:
    		      widgetType = WidgetType.OPTION_PICKER;
    		      break;
    		  default:
    		      break;
    		}
    	}

    	return widgetType;
	}

    public String toString() {
        return name;
    }
}
