/*
 * Lists schools for a listing, each with name, optional district, summary and rating, followed by
 * a disclaimer. parseData fills the school list and disclaimer from the JSON node. createView
 * inflates the widget layout, binds its title, and appends one view built by createSchoolView per
 * school, a divider after each, and the disclaimer at the end. All child views are built in code
 * with sizes and colors from resources and the default typeface applied through CalligraphyUtils.
 * The parcel methods store the disclaimer, then a count, then each school.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.SchoolInfo;
import com.aldevex.listingdetails.views.SchoolRatingView;
import com.aldevex.search.HomeAnnotation;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.List;

public class SchoolInfoWidget extends ListingDetailsWidget {
    /**
     * Both fields stay null unless the node has both the disclaimer and schools keys.
     */
    String disclaimer;
    List<SchoolInfo> schools;

    public SchoolInfoWidget(JsonObject node, HomeAnnotation annotation) {
        super(node, annotation);
    }

    /**
     * Builds one vertical block per school: name, district when not empty, summary, and either a
     * SchoolRatingView or a not-rated text. The block gets twice the school padding above and
     * below, and each text line gets one padding of space below it.
     */
    private View createSchoolView(Context context, SchoolInfo school) {
        // The padding is truncated by the int cast, while the text sizes come from
        // getDimensionPixelSize, which rounds; all are pixel values, and the sizes are applied
        // with COMPLEX_UNIT_PX so no further scaling happens.
        int paddingPixels = (int)context.getResources().getDimension(DimenRes.schoolPadding);
        float detailTextSizePixels = context.getResources().getDimensionPixelSize(DimenRes.schoolDetailTextSize);
        float nameTextSizePixels = context.getResources().getDimensionPixelSize(DimenRes.schoolNameTextSize);

        // outside layout is vertical container
        LinearLayout.LayoutParams fillWidthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout schoolLayout = new LinearLayout(context);
        schoolLayout.setOrientation(LinearLayout.VERTICAL);
        // The same full-width, wrap-content params object is reused for every child of this block.
        schoolLayout.setLayoutParams(fillWidthParams);
        schoolLayout.setPadding(0, paddingPixels * 2, 0, paddingPixels * 2);

        // school name view
        TextView nameTextView = new TextView(context);
        nameTextView.setLayoutParams(fillWidthParams);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        nameTextView.setPadding(0, 0, 0, paddingPixels);
        nameTextView.setText(school.getName());
        nameTextView.setTextColor(ContextCompat.getColor(context, ColorRes.schoolNameText));
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSizePixels);
        CalligraphyUtils.applyFontToTextView(nameTextView, Typeface.DEFAULT);
        schoolLayout.addView(nameTextView);

        // school district view
        if (!TextUtils.isEmpty(school.getDistrictName())) {
            TextView districtTextView = new TextView(context);
            districtTextView.setLayoutParams(fillWidthParams);
            districtTextView.setPadding(0, 0, 0, paddingPixels);
            districtTextView.setText(school.getDistrictName());
            districtTextView.setTextColor(ContextCompat.getColor(context, ColorRes.detailText));
            districtTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextSizePixels);
            CalligraphyUtils.applyFontToTextView(districtTextView, Typeface.DEFAULT);
            schoolLayout.addView(districtTextView);
        }

        // summary view
        TextView summaryTextView = new TextView(context);
        summaryTextView.setLayoutParams(fillWidthParams);
        summaryTextView.setPadding(0, 0, 0, paddingPixels);
        summaryTextView.setText(school.getSummary());
        summaryTextView.setTextColor(ContextCompat.getColor(context, ColorRes.detailText));
        summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextSizePixels);
        CalligraphyUtils.applyFontToTextView(summaryTextView, Typeface.DEFAULT);
        schoolLayout.addView(summaryTextView);

        // rating view, or a text in its place when there is no rating
        if (school.getRating() > 0) {
            // Only a positive rating gets the rating view; zero or a negative value shows the
            // not-rated text in its own color instead.
            View ratingsView = new SchoolRatingView(context, school.getRating());
            ratingsView.setLayoutParams(fillWidthParams);
            schoolLayout.addView(ratingsView);
        } else {
            TextView ratingTextView = new TextView(context);
            ratingTextView.setLayoutParams(fillWidthParams);
            ratingTextView.setPadding(0, 0, 0, paddingPixels);
            ratingTextView.setText(StringIds.schoolNotRated);
            ratingTextView.setTextColor(ContextCompat.getColor(context, ColorRes.notRatedText));
            ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextSizePixels);
            CalligraphyUtils.applyFontToTextView(ratingTextView, Typeface.DEFAULT);
            schoolLayout.addView(ratingTextView);
        }

        return schoolLayout;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Schools are added after the layout's own children, so the title from the inflated layout
        // stays on top.
        ViewGroup layout = (ViewGroup)inflater.inflate(LayoutIds2.schoolInfoWidget, null, false);
        bindTitle((TextView)layout.findViewById(ViewIds.widgetTitle));
        Context context = inflater.getContext();
        int paddingPixels = (int)context.getResources().getDimension(DimenRes.disclaimerPadding);

        // The loop needs schools to be non-null; hasContent is false for a null or empty list.
        // With two schools the order is school, divider, school, divider, disclaimer.
        for (SchoolInfo school : schools) {
            // add the schools
            layout.addView(createSchoolView(context, school));
            // add a divider after each school
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // Each divider is a full-width view one pixel high, including the one after the last
            // school.
            View divider = new View(context);
            divider.setLayoutParams(dividerParams);
            divider.setBackgroundColor(ContextCompat.getColor(context, ColorRes.divider));
            layout.addView(divider);
        }

        // add disclaimer at the end
        LinearLayout.LayoutParams fillWidthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView disclaimerView = new TextView(inflater.getContext());
        disclaimerView.setLayoutParams(fillWidthParams);
        // The disclaimer gets twice the disclaimer padding above it and one padding below.
        disclaimerView.setPadding(0, paddingPixels * 2, 0, paddingPixels);
        disclaimerView.setText(disclaimer);
        disclaimerView.setTextColor(ContextCompat.getColor(context, ColorRes.detailText));
        disclaimerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(DimenRes.disclaimerTextSize));
        CalligraphyUtils.applyFontToTextView(disclaimerView, Typeface.DEFAULT);
        layout.addView(disclaimerView);

        return layout;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.SchoolInfo;
    }

    @Override
    public boolean hasContent() {
        // An empty list counts as no content, so a node whose schools all lack names gives no
        // content.
        return schools != null && schools.size() > 0;
    }

    @Override
    public void parseData(JsonObject node, HomeAnnotation annotation) {
        // Both keys are required; with either missing, nothing is read and the fields keep their
        // earlier values.
        if (node.has("disclaimer") && node.has("schools")) {
            schools = new ArrayList<>();
            disclaimer = node.get("disclaimer").getAsString();
            JsonArray schoolList = node.get("schools").getAsJsonArray();
            int sz = schoolList.size();
            for (int i=0; i<sz; i++) {
                JsonObject schoolNode = schoolList.get(i).getAsJsonObject();
                SchoolInfo schoolInfo = new SchoolInfo(schoolNode);
                // Entries without a name are dropped; for example, three entries where one has no
                // name yield two schools, so two blocks and two dividers.
                if (schoolInfo.getName() != null) {
                    schools.add(schoolInfo);
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.disclaimer);
        // The count is written first so the constructor knows how many schools to read. A null
        // list is written as zero and comes back as an empty list, which hasContent still treats
        // as no content.
        dest.writeInt(this.schools != null ? this.schools.size() : 0);
        if (this.schools != null) {
            for (SchoolInfo item : this.schools) {
                dest.writeParcelable(item, flags);
            }
        }
    }

    protected SchoolInfoWidget(Parcel in) {
        super(in);
        this.disclaimer = in.readString();
        this.schools = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            SchoolInfo schoolInfo = in.readParcelable(SchoolInfo.class.getClassLoader());
            this.schools.add(schoolInfo);
        }
    }

    public static final Parcelable.Creator<SchoolInfoWidget> CREATOR = new Parcelable.Creator<SchoolInfoWidget>() {
        @Override
        public SchoolInfoWidget createFromParcel(Parcel source) {
            return new SchoolInfoWidget(source);
        }

        @Override
        public SchoolInfoWidget[] newArray(int size) {
            return new SchoolInfoWidget[size];
        }
    };
}
