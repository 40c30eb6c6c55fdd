/*
 * Shows one titled block of plain text taken from the widget JSON's value key, reports content
 * only when that lookup returned a string, and carries the text through a Parcel after the
 * superclass state.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.LayoutIds;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

public class ParagraphWidget extends ListingDetailsWidget {
    String text;

    public ParagraphWidget(JsonObject obj, HomeAnnotation annotation) {
        super(obj, annotation);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(LayoutIds.widgetParagraph, null, false);

        TextView title = (TextView) view.findViewById(ViewIds.widgetTitle);
        // The inherited title is bound the same way as in the other widgets.
        bindTitle(title);

        TextView paragraph = (TextView) view.findViewById(ViewIds.paragraphText);
        paragraph.setText(text);

        return view;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Paragraph;
    }

    @Override
    public void parseData(JsonObject obj, HomeAnnotation annotation) {
        // hasContent is true only when getJsonString returned non-null here.
        text = getJsonString(obj, "value");
    }

    @Override
    public boolean hasContent() {
        return text != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass state; the Parcel constructor reads it back at the same
        // position.
        dest.writeString(text);
    }

    protected ParagraphWidget(Parcel in) {
        super(in);
        text = in.readString();
    }

    public static final Parcelable.Creator<ParagraphWidget> CREATOR = new Parcelable.Creator<ParagraphWidget>() {
        @Override
        public ParagraphWidget createFromParcel(Parcel in) {
            return new ParagraphWidget(in);
        }

        @Override
        public ParagraphWidget[] newArray(int size) {
            return new ParagraphWidget[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
