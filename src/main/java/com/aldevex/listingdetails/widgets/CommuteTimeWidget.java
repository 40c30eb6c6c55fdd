/*
 * Shows a listing's travel times to each commute destination held by CommuteTimeManager, one row
 * per destination, followed by a button that posts a WidgetActionEvent for the commute editor.
 * Each row shows the cached travel time for its commute type when there is one. Otherwise it asks
 * the manager for a time to the listing's coordinate and fills in the row when the answer arrives.
 * createView clears the destinations' cached times first, so the first build for a listing
 * requests fresh times, while refreshView can later rebuild the rows in place from what is cached.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.DimenRes;
import com.aldevex.ViewIds;
import com.aldevex.commute.CommuteTimeFormatter;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.commute.CommuteTypeListener;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.events.EventBusHelper;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.search.HomeAnnotation;

import java.util.List;

public class CommuteTimeWidget extends ListingDetailsWidget {

    /**
     * The listing whose coordinate every travel time request uses; set by the constructor and by
     * parseData, and carried through the parcel.
     */
    HomeAnnotation annotation;

    public CommuteTimeWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
        this.annotation = annotation;
    }

    @Override
    public View createView(LayoutInflater inflater) {

        Context context = inflater.getContext();
        LinearLayout root = createTitledColumn(context);

        LinearLayout commuteLayout = new LinearLayout(context);
        commuteLayout.setId(ViewIds.commuteTimeLayout);
        commuteLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(commuteLayout);
        // the travel times kept on the destinations belong to the listing shown before: this listing asks for its own
        for (CommuteTime commuteTime : CommuteTimeManager.getInstance().getTimes()) {
            commuteTime.clearTravelTimes();
        }
        refreshView(commuteLayout);

        return root;
    }

    /**
     * Rebuilds the commute rows (one per saved commute destination, with its travel time to this
     * listing) and the button that opens the commute editor.
     *
     * @param commuteLayout the container created by createView, found by ViewIds.commuteTimeLayout
     */
    public void refreshView(View commuteLayout) {

        // Removing all children first makes a rebuild replace the rows instead of adding to them.
        ViewGroup container = (ViewGroup) commuteLayout;
        container.removeAllViews();

        Context context = container.getContext();
        int cellPadding = (int) context.getResources().getDimension(DimenRes.rowPadding);
        int cellTextSize = context.getResources().getDimensionPixelSize(DimenRes.textSize);

        List<CommuteTime> commuteTimes = CommuteTimeManager.getInstance().getTimes();
        for (int i = 0; i < commuteTimes.size(); i++) {
            CommuteTime commuteTime = commuteTimes.get(i);

            TextView row = new TextView(context);
            row.setPadding(0, cellPadding, 0, cellPadding);
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSize);
            // The text color is chosen by the row's position in the list, so each index keeps the
            // same color across rebuilds.
            row.setTextColor(CommuteTimeFormatter.INSTANCE.getTextColor(context, i));
            container.addView(row);

            loadTravelTime(row, commuteTime);
        }

        Button editButton = new Button(context);
        editButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editButton.setText(commuteTimes.isEmpty() ? "Add a commute" : "Edit commutes");
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The widget does not open the editor itself: it posts an event tagged with its
                // widget type for a subscriber to handle.
                EventBusHelper.postEvent(new WidgetActionEvent(WidgetType.CommuteTime));
            }
        });
        container.addView(editButton);
    }

    private void loadTravelTime(final TextView row, final CommuteTime commuteTime) {

        // A destination without a name is labelled by its address, and a missing commute type
        // falls back to DRIVE.
        final String name = commuteTime.getName() != null ? commuteTime.getName() : commuteTime.getAddress();
        CommuteType commuteType = commuteTime.getCommuteType() != null ? commuteTime.getCommuteType() : CommuteType.DRIVE;

        int knownTime = commuteTime.getTravelTimeFor(commuteType);
        // Only a positive cached time is shown directly; zero or less means no time is known yet,
        // and a request is sent.
        if (knownTime > 0) {
            row.setText(formatRow(name, knownTime, commuteType));
            return;
        }

        // While the request runs, the row shows the name alone.
        row.setText(name);
        CommuteTimeManager.getInstance().sendTravelTimeRequest(commuteTime, annotation.getCoordinate(), new CommuteTypeListener() {
            @Override
            public void onCommuteTypeSelected(int time, CommuteType type) {
                // A reply without a positive time leaves the name as it is.
                if (time > 0) {
                    row.setText(formatRow(name, time, type));
                }
            }

            @Override
            public void onCommuteTypeCleared() {
                // When the manager clears the commute type, the row goes back to the name alone.
                row.setText(name);
            }
        });
    }

    private String formatRow(String name, int minutes, CommuteType type) {
        // Joins the name, the minutes as formatted by CommuteTimeFormatter, and the type's string
        // form in parentheses.
        return name + ": " + CommuteTimeFormatter.formatMinutes(minutes) + " (" + type + ")";
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.CommuteTime;
    }

    @Override
    public void parseData(JsonObject json, HomeAnnotation annotation) {
        this.annotation = annotation;
    }

    @Override
    public boolean hasContent() {
        // A coordinate is required because loadTravelTime passes it to every request.
        return annotation != null && annotation.getCoordinate() != null;
    }

    /*
     * Parcelable implementation
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first, then the annotation, and the parcel constructor reads them
        // back in that order.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(annotation, flags);
    }

    protected CommuteTimeWidget(Parcel in) {
        super(in);
        this.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    public static final Parcelable.Creator<CommuteTimeWidget> CREATOR = new Parcelable.Creator<CommuteTimeWidget>() {
        @Override
        public CommuteTimeWidget createFromParcel(Parcel source) {
            return new CommuteTimeWidget(source);
        }

        @Override
        public CommuteTimeWidget[] newArray(int size) {
            return new CommuteTimeWidget[size];
        }
    };
}
