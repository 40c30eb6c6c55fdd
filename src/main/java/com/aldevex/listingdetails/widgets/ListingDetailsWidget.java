/*
 * Base for listing-detail widgets. The constructor reads the shared title, locked and
 * font_size_body keys, then passes the same JSON to the subclass's parseData. Subclasses supply
 * the view, type and hasContent, and bindTitle applies the same title handling to each. Parceling
 * writes these three base fields first, and each subclass extends it by calling super before
 * writing its own fields.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.DimenRes;
import com.aldevex.listingdetails.JsonUtils;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

public abstract class ListingDetailsWidget implements Parcelable {

    protected String title;
    protected boolean locked;
    protected boolean fontSizeBody;

    /**
     * parseData runs here, before the subclass constructor body and its field initializers, so a
     * subclass field with an initializer would overwrite what parseData stored. With null JSON
     * nothing is parsed and title stays null.
     */
    public ListingDetailsWidget(JsonObject json, HomeAnnotation annotation) {

        if (json != null) {

            // A missing title becomes an empty string, and missing flags become false.
            this.title = json.has("title") ? json.get("title").getAsString() : "";
            this.locked = json.has("locked") && json.get("locked").getAsBoolean();
            this.fontSizeBody = json.has("font_size_body") && json.get("font_size_body").getAsBoolean();

            parseData(json, annotation);
        }
    }

    public abstract WidgetType getWidgetType();

    public abstract void parseData(JsonObject json, HomeAnnotation annotation);

    protected String getJsonString(JsonObject json, String key) {
        return JsonUtils.getString(json, key);
    }

    public abstract View createView(LayoutInflater inflater);

    public String getTitle() {
        return title;
    }

    /** A padded vertical column whose first child is the widget's bound title, for widgets that build their rows in code. */
    protected LinearLayout createTitledColumn(Context context) {
        int padding = context.getResources().getDimensionPixelSize(DimenRes.standardPadding);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        root.addView(titleView);
        bindTitle(titleView);
        return root;
    }

    protected void bindTitle(TextView titleView) {

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // A drawable on the title view, whether from its layout or set elsewhere, therefore
        // remains only for locked widgets.
        if (!locked) {
            titleView.setCompoundDrawables(null, null, null, null);
        }
    }

    public abstract boolean hasContent();

    /*
     * Parcelable implementation
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        // Each boolean travels as one byte, 1 for true, and is read back by comparing with 1.
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.fontSizeBody ? (byte) 1 : (byte) 0);
    }

    protected ListingDetailsWidget(Parcel in) {
        this.title = in.readString();
        this.locked = in.readByte() == 1;
        this.fontSizeBody = in.readByte() == 1;
    }
}
