/*
 * Shows a listing's price history as a table. parseData turns each element of the JSON "history"
 * array into a HistoryRowData. createView inflates the layout, binds the title, fills the optional
 * header and price-drop views and appends one TableRow per row, built by createRow. hasContent
 * requires a title, a header and at least one row. The same fields go into and come out of a
 * Parcel in a fixed order.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.HistoryRowData;
import com.aldevex.listingdetails.views.HistoryIconView;
import com.aldevex.search.HomeAnnotation;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryWidget extends ListingDetailsWidget {

    String header;
    String priceDrop;
    /**
     * Stays null when the base constructor got no JSON, because parseData is then never called.
     */
    List<HistoryRowData> historyRows;

    public HistoryWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    /**
     * Builds a four-cell row: a fixed-width HistoryIconView drawn from the row's dot type and
     * colour, then date, event and price text cells that share one size and font.
     */
    private View createRow(Context context, HistoryRowData rowData) {

        TableRow row = new TableRow(context);

        // Formatting resources
        int iconWidth = (int) context.getResources().getDimension(DimenRes.iconWidth);
        // The cast truncates what getDimension returns, while getDimensionPixelSize rounds: a 12.6
        // px dimension would give 12 here but 13 for the text size.
        int cellPadding = (int) context.getResources().getDimension(DimenRes.rowPadding);
        int cellTextSize = context.getResources().getDimensionPixelSize(DimenRes.textSize);

        // Icon cell
        TableRow.LayoutParams params = new TableRow.LayoutParams(iconWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        View iconView = new HistoryIconView(context, rowData.getDotType(), rowData.getDotColorInt());

        iconView.setLayoutParams(params);

        // Date column
        params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This single LayoutParams instance, filling the width, wrapping the height and centred
        // vertically, is shared by all three text cells.
        params.gravity = Gravity.CENTER_VERTICAL;
        TextView date = new TextView(context);
        date.setLayoutParams(params);
        date.setPadding(0, cellPadding, 0, cellPadding);
        date.setText(rowData.getDate());
        date.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSize);
        // The size is set in raw pixels, and the font is applied through CalligraphyUtils with
        // Typeface.DEFAULT.
        CalligraphyUtils.applyFontToTextView(date, Typeface.DEFAULT);

        // Event column
        TextView event = new TextView(context);
        event.setLayoutParams(params);
        // Only the event cell gets horizontal padding, which spaces it from the date and price on
        // either side.
        event.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        event.setText(rowData.getEvent());
        event.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSize);
        CalligraphyUtils.applyFontToTextView(event, Typeface.DEFAULT);

        // Price column
        TextView price = new TextView(context);
        price.setLayoutParams(params);
        price.setPadding(0, cellPadding, 0, cellPadding);
        price.setText(rowData.getPrice());
        price.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSize);
        CalligraphyUtils.applyFontToTextView(price, Typeface.DEFAULT);

        row.addView(iconView);
        row.addView(date);
        row.addView(event);
        row.addView(price);

        return row;
    }

    @Override
    public View createView(LayoutInflater inflater) {

        View v = inflater.inflate(LayoutIds2.historyWidget, null, false);
        bindTitle((TextView) v.findViewById(ViewIds.titleView));

        TextView headerView = (TextView) v.findViewById(ViewIds.headerView);
        if (header != null) {
            headerView.setText(header);
        } else {
            headerView.setVisibility(View.GONE);
        }

        TextView priceDropView = (TextView) v.findViewById(ViewIds.priceDropView);
        // The view is filled, given the price-drop icon as its left drawable and made visible only
        // when priceDrop is non-null; otherwise it keeps the visibility set by the layout.
        if (priceDrop != null) {
            priceDropView.setText(priceDrop);
            priceDropView.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(inflater.getContext(), DrawableIds2.priceDropIcon), null, null, null);
            priceDropView.setVisibility(View.VISIBLE);
        }

        ViewGroup historyTable = (ViewGroup) v.findViewById(ViewIds.historyTable);
        // Rows are added in the order of the JSON array.
        for (HistoryRowData rowData : historyRows) {
            View row = createRow(inflater.getContext(), rowData);
            historyTable.addView(row);
        }

        return v;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.History;
    }

    @Override
    public boolean hasContent() {
        return title != null && header != null && historyRows != null && historyRows.size() > 0;
    }

    @Override
    public void parseData(JsonObject json, HomeAnnotation annotation) {

        // The list is created before the key check, so a missing "history" key leaves an empty
        // list rather than null.
        historyRows = new ArrayList<>();

        header = getJsonString(json, "header");
        priceDrop = getJsonString(json, "price_drop");

        if (json.has("history")) {

            JsonArray jsonHistory = json.get("history").getAsJsonArray();

            for (int i = 0; i < jsonHistory.size(); i++) {

                JsonObject historyJson = jsonHistory.get(i).getAsJsonObject();
                HistoryRowData rowData = new HistoryRowData(historyJson);
                historyRows.add(rowData);
            }
        }
    }

    /*
     * Parcelable implementation
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.header);
        dest.writeString(this.priceDrop);

        // The count is written before the rows so the Parcel constructor reads exactly that many
        // HistoryRowData objects back, using that class's loader.
        int resultsSize = historyRows != null ? historyRows.size() : 0;
        dest.writeInt(resultsSize);
        for (HistoryRowData r : historyRows) {
            dest.writeParcelable(r, flags);
        }
    }

    protected HistoryWidget(Parcel in) {
        super(in);
        this.header = in.readString();
        this.priceDrop = in.readString();
        this.historyRows = new ArrayList<HistoryRowData>();
        int resultsSize = in.readInt();
        for (int i = 0; i < resultsSize; i++) {
            HistoryRowData r = in.readParcelable(HistoryRowData.class.getClassLoader());
            this.historyRows.add(r);
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<HistoryWidget>() {
        @Override
        public HistoryWidget createFromParcel(Parcel source) {
            return new HistoryWidget(source);
        }

        @Override
        public HistoryWidget[] newArray(int size) {
            return new HistoryWidget[size];
        }
    };
}
