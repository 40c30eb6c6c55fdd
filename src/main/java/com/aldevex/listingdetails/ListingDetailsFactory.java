/*
 * Builds a ListingDetails model from listing JSON, with one shared, lazily created factory
 * instance doing the work. A "header" object becomes the header widget, and each element of the
 * "tabs" array becomes a tab. createWidget picks the concrete widget class from a WidgetType.
 * createWidgetFromJson first maps a JSON "type" string to a WidgetType, and returns null if the
 * type is missing or unknown. Every widget is given the same HomeAnnotation passed in by the
 * caller.
 */
package com.aldevex.listingdetails;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.ActionsWidget;
import com.aldevex.listingdetails.widgets.AgentWidget;
import com.aldevex.listingdetails.widgets.ButtonActionWidget;
import com.aldevex.listingdetails.widgets.CommuteTimeWidget;
import com.aldevex.listingdetails.widgets.DetailsWidget;
import com.aldevex.listingdetails.widgets.DisclosureWidget;
import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.listingdetails.widgets.HistoryWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.listingdetails.widgets.MapDirectionsWidget;
import com.aldevex.listingdetails.widgets.MortgageCalcWidget;
import com.aldevex.listingdetails.widgets.OpenHouseWidget;
import com.aldevex.listingdetails.widgets.ParagraphWidget;
import com.aldevex.listingdetails.widgets.RemarksWidget;
import com.aldevex.listingdetails.widgets.RequestWidget;
import com.aldevex.listingdetails.widgets.SchoolInfoWidget;
import com.aldevex.listingdetails.widgets.WalkScoreWidget;
import com.aldevex.search.HomeAnnotation;

public class ListingDetailsFactory {
	/**
	 * Created on the first getInstance call with no synchronization. The class has no other
	 * fields, so any instance built behaves the same.
	 */
	private static ListingDetailsFactory instance;
	
	public static ListingDetailsFactory getInstance() {
		if (instance == null) {
			instance = new ListingDetailsFactory();
		}
		return instance;
	}
	
	public static ListingDetails createDetails(JsonElement json, HomeAnnotation home) {
		ListingDetailsFactory factory = ListingDetailsFactory.getInstance();
		ListingDetails l = new ListingDetails();
		// json must be a JSON object that contains both "header" and "tabs". Gson's get returns
		// null for a missing key, so the chained getAsJsonObject or getAsJsonArray call then
		// throws NullPointerException.
		JsonObject detailsObj = json.getAsJsonObject();
		// Handle header
		JsonObject headerData = detailsObj.get("header").getAsJsonObject();
		ListingDetailsWidget widget = factory.createWidget(WidgetType.Header, headerData, home);
		// The header stays unset unless a HeaderWidget comes back. The instanceof test also covers
		// null.
		if (widget != null && widget instanceof HeaderWidget) {
			l.setHeader((HeaderWidget) widget);
		}
		// Handle tabs
		JsonArray tabJson = detailsObj.get("tabs").getAsJsonArray();
		// Tabs are added in array order, and an empty array gives details with no tabs.
		for (int i = 0;i < tabJson.size();i++) {
			JsonObject tabData = tabJson.get(i).getAsJsonObject();
			widget = factory.createWidget(WidgetType.Tab, tabData, home);
			if (widget != null && widget instanceof ListingDetailsTab) {
				l.addTab((ListingDetailsTab) widget);
			}
		}
		return l;
	}

	public ListingDetailsWidget createWidgetFromJson(JsonObject widgetData, HomeAnnotation home) {
		// A missing "type" gives null here, and the method then returns null without building
		// anything.
		JsonPrimitive typeObj = widgetData.getAsJsonPrimitive("type");
		if (typeObj != null) {
			String widgetType = typeObj.getAsString();
			// For example, "MLSDisclosureWidget" maps to Disclosure and an unknown string maps to
			// null. "tabs" maps to Tab, so a tab can also be built through this path.
			WidgetType type = WidgetType.determineType(widgetType);
			if (type != null) {
				return createWidget(type, widgetData, home);
			}
		}
		return null;
	}
	
	/**
	 * Each WidgetType constant has a case here, so the final null is reached only by a constant
	 * added without one. A null type makes the switch throw NullPointerException.
	 */
	private ListingDetailsWidget createWidget(WidgetType type, JsonObject widgetData, HomeAnnotation home) {
		switch (type) {
			case Actions:
				return new ActionsWidget(widgetData, home);
			case Agent:
				return new AgentWidget(widgetData, home);
			case ButtonAction:
				return new ButtonActionWidget(widgetData,home);
			case CommuteTime:
				return new CommuteTimeWidget(widgetData, home);
			case Details:
				return new DetailsWidget(widgetData, home);
			case Disclosure:
				return new DisclosureWidget(widgetData, home);
			case Header:
				return new HeaderWidget(widgetData, home);
			case History:
				return new HistoryWidget(widgetData, home);
			case MapDirections:
				return new MapDirectionsWidget(widgetData, home);
			case MortgageCalc:
				return new MortgageCalcWidget(widgetData, home);
            case OpenHouse:
                return new OpenHouseWidget(widgetData, home);
			case Paragraph:
				return new ParagraphWidget(widgetData, home);
			case Remarks:
				return new RemarksWidget(widgetData, home);
			case Request:
				return new RequestWidget(widgetData, home);
			case SchoolInfo:
				return new SchoolInfoWidget(widgetData, home);
			case Tab:
				return new ListingDetailsTab(widgetData, home);
			case WalkScore:
				return new WalkScoreWidget(widgetData, home);
		}
		return null;
	}
}
