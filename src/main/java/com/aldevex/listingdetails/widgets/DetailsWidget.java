/*
 * Shows a titled two-column table of label and value rows, parsed from the "values" array of the
 * widget JSON, as a listing details widget. parseData keeps only rows that have both a label and a
 * value, each with an optional action string, and DetailsRowData exposes the row's Action.
 * createView builds one table row per entry. A row with an action is wired to a long press when it
 * is a copy row, and otherwise to a tap with link coloring. The rows are parcelled as a typed
 * list.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.listingdetails.JsonUtils;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.DetailsRowData;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class DetailsWidget extends ListingDetailsWidget {

    /**
     * Empty rather than null after parseData or the parcel constructor; hasContent treats null and
     * empty alike.
     */
    List<DetailsRowData> detailRows;

    public DetailsWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    /**
     * Builds one label/value row; the label is padded on its right and the value on its left, so
     * the gap between the columns is two cell paddings.
     */
    private View createRow(Context context, final DetailsRowData rowData) {

        TableRow row = new TableRow(context);

        int cellPadding = (int) context.getResources().getDimension(DimenRes.rowPadding);
        int cellTextSize = context.getResources().getDimensionPixelSize(DimenRes.textSize);

        // Both cells share these params, so both are centered vertically in the row.
        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;

        // Label column
        TextView label = new TextView(context);
        label.setLayoutParams(params);
        label.setPadding(0, cellPadding, cellPadding, cellPadding);
        label.setText(rowData.first);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSize);

        // Value column
        TextView value = new TextView(context);
        value.setLayoutParams(params);
        value.setPadding(cellPadding, cellPadding, 0, cellPadding);
        value.setText(rowData.second);
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSize);
        value.setTextColor(ContextCompat.getColor(context, ColorRes.detailText));

        final Action action = rowData.getAction();
        if (action != null) {
            // Copy rows keep the detail text color and act only on a long press, returning true to
            // consume it; other rows with an action take the link color and act on a tap.
            if (rowData.isCopy()) {
                value.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        action.perform(view.getContext());
                        return true;
                    }
                });
            } else {
                value.setTextColor(ContextCompat.getColor(context, ColorRes.linkText));
                value.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        action.perform(view.getContext());
                    }
                });
            }
        }

        row.addView(label);
        row.addView(value);

        return row;
    }

    @Override
    public View createView(LayoutInflater inflater) {

        Context context = inflater.getContext();
        LinearLayout root = createTitledColumn(context);

        TableLayout detailsTable = new TableLayout(context);
        // The value column stretches to fill the width and can shrink, so long values wrap instead
        // of pushing the table wider than its parent.
        detailsTable.setColumnStretchable(1, true);
        detailsTable.setColumnShrinkable(1, true);
        for (DetailsRowData rowData : detailRows) {
            detailsTable.addView(createRow(context, rowData));
        }
        root.addView(detailsTable);

        return root;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Details;
    }

    @Override
    public boolean hasContent() {
        return detailRows != null && detailRows.size() > 0;
    }

    @Override
    public void parseData(JsonObject json, HomeAnnotation annotation) {

        // Recreated on every parse, so a second parse replaces the rows rather than adding to
        // them; JSON without "values" leaves the list empty and hasContent false.
        detailRows = new ArrayList<>();

        if (json.has("values")) {

            JsonArray jsonRows = json.get("values").getAsJsonArray();

            for (int i = 0; i < jsonRows.size(); i++) {

                JsonObject rowJson = jsonRows.get(i).getAsJsonObject();
                String label = JsonUtils.getString(rowJson, "label");
                String value = JsonUtils.getString(rowJson, "value");
                // A row missing either string is skipped, while the action string may be absent.
                if (label != null && value != null) {
                    detailRows.add(new DetailsRowData(label, value, JsonUtils.getString(rowJson, "action")));
                }
            }
        }
    }

    /*
     * Parcelable implementation
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList after the superclass fields pairs with readTypedList in the parcel
        // constructor, which fills a fresh list using DetailsRowData.CREATOR.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(detailRows);
    }

    protected DetailsWidget(Parcel in) {
        super(in);
        this.detailRows = new ArrayList<>();
        in.readTypedList(detailRows, DetailsRowData.CREATOR);
    }

    public static final Parcelable.Creator<DetailsWidget> CREATOR = new Parcelable.Creator<DetailsWidget>() {
        @Override
        public DetailsWidget createFromParcel(Parcel source) {
            return new DetailsWidget(source);
        }

        @Override
        public DetailsWidget[] newArray(int size) {
            return new DetailsWidget[size];
        }
    };
}
