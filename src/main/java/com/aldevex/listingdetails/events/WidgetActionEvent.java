/*
 * Event that carries a widget type, an optional Action and an optional HomeAnnotation; each
 * constructor sets a subset, and setAnnotation adds the annotation later. It is Parcelable:
 * writeToParcel writes the widget type key, then the action, then the annotation, and the parcel
 * constructor reads them back in that order, so the two must change together.
 */
package com.aldevex.listingdetails.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;

public class WidgetActionEvent implements Parcelable {
    WidgetType widgetType;
    HomeAnnotation annotation;
    Action action;

    public WidgetActionEvent(WidgetType widgetType) {
        this.widgetType = widgetType;
    }

    public WidgetActionEvent(Action action) {
        this.action = action;
    }

    public WidgetActionEvent(WidgetType widgetType, Action action) {
        this.widgetType = widgetType;
        this.action = action;
    }

    public Action getAction() {
        return this.action;
    }

    /**
     * Reads the data of the action, so it needs an instance built with an Action.
     */
    public String getActionName() {
        return this.action.getData();
    }

    public HomeAnnotation getAnnotation() {
        return this.annotation;
    }

    public WidgetType getWidgetType() {
        return this.widgetType;
    }

    public void setAnnotation(HomeAnnotation annotation) {
        this.annotation = annotation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null widget type is written as an empty string so the key slot is always present, and
        // on reading that key goes through WidgetType.determineType like any other.
        parcel.writeString(widgetType == null ? "" : widgetType.key);
        parcel.writeParcelable(action, i);
        parcel.writeParcelable(annotation, i);
    }

    protected WidgetActionEvent(Parcel in) {
        String key = in.readString();
        this.widgetType = WidgetType.determineType(key);
        // The model class loaders let the nested Parcelables be rebuilt, and a null written for
        // the action or annotation reads back as null.
        this.action = in.readParcelable(Action.class.getClassLoader());
        this.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    public static final Creator CREATOR = new Creator<WidgetActionEvent>() {
        public WidgetActionEvent createFromParcel(Parcel source) {
            return new WidgetActionEvent(source);
        }

        public WidgetActionEvent[] newArray(int size) {
            return new WidgetActionEvent[size];
        }
    };
}
