package com.aldevex.listingdetails;

/**
 * Maps widget type strings from the listing details JSON to enum constants through a linear search
 * in determineType.
 */
public enum WidgetType {
	// Keys defined here are returned from the API.
	Actions("ActionsWidget"),
	Agent("AgentWidget"),
	ButtonAction("ButtonActionWidget"),
	CommuteTime("CommuteTimeWidget"),
	Details("DetailsWidget"),
	Disclosure("MLSDisclosureWidget"),
	Header("HeaderWidget"),
	History("HistoryWidget"),
	MapDirections("MapDirectionsWidget"),
	MortgageCalc("EstimatedPaymentWidget"),
    OpenHouse("OpenHouseWidget"),
	Paragraph("ParagraphWidget"),
	Remarks("RemarksWidget"),
	Request("RequestWidget"),
	SchoolInfo("SchoolInfoWidget"),
	Tab("tabs"),
	WalkScore("WalkScoreWidget");
	
	/**
	 * Keys must stay unique, because determineType returns the first match in declaration order.
	 */
	public final String key;
	
	WidgetType(String key) {
		this.key = key;
	}
	
	public static WidgetType determineType(String key) {
		WidgetType[] types = WidgetType.values();
		for (WidgetType type : types) {
			// The match is case-sensitive, so "actionswidget" returns null. A null key also
			// returns null, since equals(null) is false.
			if (type.key.equals(key)) {
				return type;
			}
		}
		return null;
	}
}
