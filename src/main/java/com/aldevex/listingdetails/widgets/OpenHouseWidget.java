/*
 * Renders a listing's open-house times, a strip of upcoming dates for scheduling, or both, and
 * uses the tabbed layout only when both titles are non-empty. parseData fills the two titles, the
 * OpenHouseData rows and the anyLocked flag from the widget JSON. createView then builds one table
 * row per open house plus a horizontal RecyclerView of ten days starting today. Taps become bus
 * events: a row's schedule button posts a DateRangeEvent built by parseTime, and a date item posts
 * an OpenHouseDateEvent with its position. Titles and rows round-trip through a Parcel, and
 * anyLocked is rebuilt on read.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds;
import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.events.DateRangeEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.models.OpenHouseData;
import com.aldevex.search.HomeAnnotation;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OpenHouseWidget extends ListingDetailsWidget {
    /**
     * Stays null until parseData sees open_house_values; rows missing a date or time are left out.
     */
    List<OpenHouseData> openHouses;
    String openHouseTitle;
    String scheduleTitle;
    /**
     * True when any parsed row was flagged locked, which adds the lock note under the table.
     */
    boolean anyLocked;

    public OpenHouseWidget(JsonObject obj, HomeAnnotation annotation) {
        super(obj, annotation);
    }

    /**
     * Builds one TableRow of three white cells: the date in bold with an active or inactive day
     * icon, the time range, and an outlined schedule button. Margins, text size and minimum height
     * come from dimension resources. Text size is set in pixels because getDimensionPixelSize has
     * already converted it.
     */
    private View createRow(Context c, final OpenHouseData data) {
        int rowMargin = (int) c.getResources().getDimension(DimenRes.openHouseRowMargin);
        int colMargin = (int) c.getResources().getDimension(DimenRes.openHouseColumnMargin);
        float fontSize = (float) c.getResources().getDimensionPixelSize(DimenRes.openHouseTextSize);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the bottom margin spaces consecutive rows
        // apart.
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = rowMargin;
        TableRow row = new TableRow(c);
        row.setLayoutParams(rowParams);
        row.setMinimumHeight(c.getResources().getDimensionPixelSize(DimenRes.openHouseRowMinHeight));
        TableRow.LayoutParams colParams = new TableRow.LayoutParams(-1, -2);
        // 16 is Gravity.CENTER_VERTICAL, so the icon cell, time and button line up within the row
        // height.
        colParams.gravity = 16;
        colParams.rightMargin = colMargin;
        Drawable dayIcon = AppCompatResources.getDrawable(c, data.isActive() ? DrawableIds.openHouseActiveIcon : DrawableIds.openHouseInactiveIcon);
        TextView date = new TextView(c);
        date.setText(data.first);
        // -1 is the ARGB int for opaque white.
        date.setTextColor(-1);
        date.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        date.setCompoundDrawablePadding(rowMargin);
        date.setCompoundDrawablesWithIntrinsicBounds(dayIcon, null, null, null);
        CalligraphyUtils.applyFontToTextView(date, Typeface.DEFAULT_BOLD);

        TextView time = new TextView(c);
        time.setText(data.second);
        time.setTextColor(-1);
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        CalligraphyUtils.applyFontToTextView(time, Typeface.DEFAULT);

        TextView schedule = new TextView(c);
        schedule.setBackgroundResource(DrawableIds.outlineButtonBackground);
        // Vertical padding is half the row margin, so a 16px margin gives 16px sides and 8px top
        // and bottom.
        int yPadding = rowMargin / 2;
        schedule.setPadding(rowMargin, yPadding, rowMargin, yPadding);
        schedule.setText(StringIds.scheduleButtonLabel);
        schedule.setTextColor(-1);
        schedule.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time cell is expected as start and end joined by " - ", so "1PM - 3PM"
                // splits into "1PM" and "3PM". Fewer parts show a generic error toast and post
                // nothing.
                String[] split = data.second.split(" - ");
                if (split.length < 2) {
                    Toast.makeText(v.getContext(), "Unknown error occurred. Please try again", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Both ends are parsed against the same date string, so the posted range
                    // always falls on one day.
                    Date d1 = parseTime(data.first, split[0]);
                    Date d2 = parseTime(data.first, split[1]);
                    EventBusHelper.postEvent(new DateRangeEvent(d1, d2));
                } catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(v.getContext(), "Unknown error occurred. Please try again", Toast.LENGTH_LONG).show();
                }
            }
        });
        CalligraphyUtils.applyFontToTextView(schedule, Typeface.DEFAULT);

        // All three cells share one LayoutParams instance.
        row.addView(date, colParams);
        row.addView(time, colParams);
        row.addView(schedule, colParams);
        return row;
    }

    @Override
    public View createView(final LayoutInflater inflater) {
        // The tabbed layout needs both titles non-empty; with only one, or none, the single layout
        // is inflated.
        int layoutId = (TextUtils.isEmpty(openHouseTitle)||TextUtils.isEmpty(scheduleTitle))? LayoutIds.widgetOpenHouse : LayoutIds.widgetOpenHouseTabs;
        View view = inflater.inflate(layoutId, null, false);
        TextView title = (TextView) view.findViewById(ViewIds.widgetTitle);
        if (title != null) {
            bindTitle(title);
        }

        final ViewFlipper flipper = (ViewFlipper) view.findViewById(ViewIds.openHouseFlipper);
        if (flipper != null) {
            // Both directions use a 280 ms fade, so switching pages cross-fades them.
            Animation inAnimation = new AlphaAnimation(0.0f, 1.0f);
            inAnimation.setDuration(280);
            Animation outAnimation = new AlphaAnimation(1.0f, 0.0f);
            outAnimation.setDuration(280);
            flipper.setInAnimation(inAnimation);
            flipper.setOutAnimation(outAnimation);

            final TextView openHousesTab = (TextView) view.findViewById(ViewIds.openHouseTab);
            final TextView scheduleTab = (TextView) view.findViewById(ViewIds.scheduleTab);
            if (openHousesTab != null && scheduleTab != null) {
                openHousesTab.setText(openHouseTitle);
                // The open-houses tab starts selected, matching the flipper's first page.
                openHousesTab.setSelected(true);
                openHousesTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the already selected tab does nothing. Tapping the other tab
                        // swaps the selected states and advances the flipper, which toggles
                        // between the pages when there are two.
                        if (!v.isSelected()) {
                            openHousesTab.setSelected(true);
                            scheduleTab.setSelected(false);
                            flipper.showNext();
                        }
                    }
                });

                scheduleTab.setText(scheduleTitle);
                scheduleTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!v.isSelected()) {
                            openHousesTab.setSelected(false);
                            scheduleTab.setSelected(true);
                            flipper.showNext();
                        }
                    }
                });
            }
        }

        if (!TextUtils.isEmpty(scheduleTitle)) {
            View divider = view.findViewById(ViewIds.scheduleDivider);
            if (divider != null) {
                // The divider is hidden when open houses are also shown, and visible when the
                // schedule stands alone.
                divider.setVisibility(!TextUtils.isEmpty(openHouseTitle) ? View.GONE : View.VISIBLE);
            }
            RecyclerView list = (RecyclerView) view.findViewById(ViewIds.scheduleDateList);
            if (list != null) {
                // Spacing is read once and captured by the decoration below.
                final int spacing = BaseApplication.getAppResources().getDimensionPixelOffset(DimenRes.scheduleDateSpacing);
                list.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
                list.setAdapter(new DateAdapter());
                list.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        // Adds the spacing to every item's right edge, including the last one.
                        outRect.right = outRect.right + spacing;
                    }
                });
            }
        }

        if (!TextUtils.isEmpty(openHouseTitle)) {
            ViewGroup table = (ViewGroup) view.findViewById(ViewIds.openHouseTable);
            if (table != null) {
                table.setVisibility(View.VISIBLE);
                for (OpenHouseData row : openHouses) {
                    // Rows are appended after any children the table already has from the layout.
                    table.addView(createRow(table.getContext(), row));
                }

                // The lock note is a plain TextView added as a final full-width row below all
                // open-house rows.
                if (anyLocked) {
                    TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(-1, -2);
                    TextView lockedTextView = new TextView(table.getContext());
                    lockedTextView.setText(StringIds.lockedOpenHouseNote);
                    Drawable iconDrawable = AppCompatResources.getDrawable(inflater.getContext(), DrawableIds.lockIcon);
                    lockedTextView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                    lockedTextView.setCompoundDrawablePadding(table.getContext().getResources().getDimensionPixelSize(DimenRes.lockedNoteIconPadding));
                    lockedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.lockedNoteTextSize));
                    lockedTextView.setTextColor(ContextCompat.getColor(table.getContext(), ColorRes.lockedNoteText));
                    CalligraphyUtils.applyFontToTextView(lockedTextView, Typeface.DEFAULT);
                    table.addView(lockedTextView, rowParams);
                }
            }
        }

        return view;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.OpenHouse;
    }

    @Override
    public void parseData(JsonObject obj, HomeAnnotation annotation) {
        openHouseTitle = getJsonString(obj, "open_house_title");
        scheduleTitle = getJsonString(obj, "schedule_title");
        // The inherited title prefers the open-house title, falls back to the schedule title, and
        // is left unchanged when getJsonString returned null for both.
        if (openHouseTitle != null) title = openHouseTitle;
        else if (scheduleTitle != null) title = scheduleTitle;

        if (obj.has("open_house_values")) {
            openHouses = new ArrayList<>();
            JsonArray rows = obj.get("open_house_values").getAsJsonArray();
            for (int i = 0; i < rows.size(); i++) {
                JsonObject row = rows.get(i).getAsJsonObject();
                String date = getJsonString(row, "date");
                String time = getJsonString(row, "time");
                // A missing locked key counts as unlocked.
                boolean locked = row.has("locked") && row.get("locked").getAsBoolean();
                // A row needs both date and time to be kept, but a dropped row's locked value
                // still feeds anyLocked on the next line.
                if (date != null && time != null) openHouses.add(new OpenHouseData(date, time, locked));
                anyLocked |= locked;
            }
        }
    }

    @Override
    public boolean hasContent() {
        // Content exists when either title was found, even if no open-house rows were parsed.
        return openHouseTitle != null || scheduleTitle != null;
    }

    // Parses a date and time such as "7PM" (expanded to "7:00PM") and moves it into the current year
    private Date parseTime(String date, String time) throws ParseException {
        // The pattern carries no year, and day and month names are parsed with US English names
        // whatever the device locale.
        DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd h:mma", Locale.US);
        // Only a whole string of one or two digits followed by the meridiem is rewritten. Times
        // that already have minutes, such as 7:30PM, go to the parser unchanged.
        if (time.matches("^\\d{1,2}[A|P]M")) {
            int len = time.length();
            // For "7PM" len is 3, so "7" is kept and ":00" plus "PM" appended, giving "7:00PM";
            // for "11AM" len is 4, giving "11:00AM".
            time = time.substring(0, len == 3 ? 1 : 2) + ":" + "00" + time.substring(len - 2, len);
        }

        // With no year in the pattern, SimpleDateFormat places the result in 1970, so the year has
        // to be replaced below.
        Date d = dateFormat.parse(date + " " + time);
        Calendar c = Calendar.getInstance();
        // The current year is read before setTime overwrites the calendar's fields.
        int year = c.get(Calendar.YEAR);
        c.setTime(d);
        c.set(Calendar.YEAR, year);
        return c.getTime();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(openHouseTitle);
        dest.writeString(scheduleTitle);

        // The count comes first, 0 for a null list, so the reader knows how many parcelables
        // follow; anyLocked itself is not written.
        dest.writeInt(openHouses != null ? openHouses.size() : 0);
        if (openHouses != null) {
            for (OpenHouseData x : openHouses) {
                dest.writeParcelable(x, flags);
            }
        }
    }

    protected OpenHouseWidget(Parcel in) {
        super(in);
        openHouseTitle = in.readString();
        scheduleTitle = in.readString();

        // After unparceling the list is never null, even when the count is 0.
        openHouses = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            OpenHouseData x = in.readParcelable(OpenHouseData.class.getClassLoader());
            openHouses.add(x);
            // anyLocked is rebuilt by OR-ing each entry's isActive().
            anyLocked |= x.isActive();
        }
    }

    public static final Parcelable.Creator<OpenHouseWidget> CREATOR = new Parcelable.Creator<OpenHouseWidget>() {
        @Override
        public OpenHouseWidget createFromParcel(Parcel in) {
            return new OpenHouseWidget(in);
        }

        @Override
        public OpenHouseWidget[] newArray(int size) {
            return new OpenHouseWidget[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Holds one date item's views. The whole item is the click target and posts its adapter
     * position, so position 0 stands for the ASAP entry.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        View dayBadge;
        View selectRow;
        TextView dayText;
        TextView monthText;
        TextView weekdayText;

        public DateViewHolder(View v) {
            super(v);
            selectRow = v.findViewById(ViewIds.scheduleDateItem);
            dayBadge = v.findViewById(ViewIds.scheduleDateBadge);
            weekdayText = (TextView) v.findViewById(ViewIds.scheduleDateWeekday);
            dayText = (TextView) v.findViewById(ViewIds.scheduleDateDay);
            monthText = (TextView) v.findViewById(ViewIds.scheduleDateMonth);
            selectRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBusHelper.postEvent(new OpenHouseDateEvent(getAdapterPosition()));
                }
            });
        }
    }

    /**
     * Lists ten consecutive days starting at the moment the adapter is created; the first is shown
     * as an ASAP entry instead of a date.
     */
    class DateAdapter extends RecyclerView.Adapter<DateViewHolder> {
        List<Date> dates = new ArrayList<>();
        /**
         * These formats use the device locale, unlike parseTime's fixed US pattern.
         */
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EE", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());

        public DateAdapter() {
            Calendar c = Calendar.getInstance();
            // Each step adds one day to the same calendar, so every entry keeps the creation time
            // of day.
            for (int i = 0; i < 10; i++) {
                dates.add(c.getTime());
                c.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        @Override
        public int getItemCount() {
            return dates.size();
        }

        @Override
        public void onBindViewHolder(DateViewHolder holder, int position) {
            Date date = dates.get(position);
            Context c = holder.itemView.getContext();
            @ColorInt
            int teal = ContextCompat.getColor(c, ColorRes.scheduleAccent);
            @DrawableRes
            int selectDrawable = position == 0 ? DrawableIds.selectedButtonBackground : DrawableIds.outlineButtonBackground;
            holder.selectRow.setBackground(ContextCompat.getDrawable(c, selectDrawable));

            Drawable icon = position == 0 ? AppCompatResources.getDrawable(c, DrawableIds.asapIcon) : null;
            // On releases before Lollipop the ASAP icon is tinted in code with the accent colour.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (icon != null) {
                    icon.setColorFilter(teal, PorterDuff.Mode.SRC_IN);
                }
            }

            holder.weekdayText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            holder.weekdayText.setText(position == 0 ? "ASAP" : weekdayFormat.format(date));
            holder.weekdayText.setTextColor(position == 0 ? teal : -1);

            // The ASAP item hides its day number with INVISIBLE, which keeps its space, while its
            // badge is GONE.
            holder.dayText.setText(position == 0 ? "" : dayFormat.format(date));
            holder.dayText.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            holder.monthText.setText(monthFormat.format(date));
            holder.dayBadge.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            if (position == 0) {
                holder.monthText.setVisibility(View.VISIBLE);
            } else {
                // A month label appears only where the month differs from the previous item's, so
                // a run from the 30th to the 2nd shows the month again at the 1st.
                Calendar compare = Calendar.getInstance();
                compare.setTime(dates.get(position - 1));
                int previousMonth = compare.get(Calendar.MONTH);
                compare.setTime(date);
                int thisMonth = compare.get(Calendar.MONTH);
                holder.monthText.setVisibility(previousMonth != thisMonth ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so layout params on the item's XML root are not applied.
            View view = View.inflate(parent.getContext(), LayoutIds.itemScheduleDate, null);
            return new DateViewHolder(view);
        }
    }
}
