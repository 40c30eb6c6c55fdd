/*
 * Builds a titled list of tappable action rows from a "values" JSON array and can carry that list
 * through a Parcel. parseData turns each array object into an ActionItem. createView inflates the
 * widget layout and appends one row per item via createActionView, which takes the row from
 * createItemView and adds spacing, background and a click handler. A tap converts the item to an
 * Action and runs it, or shows an error toast when no action results. Items without a title
 * produce no row.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionItem;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActionsWidget extends ListingDetailsWidget {

    /**
     * Left unset when the data has no "values" key; after a Parcel round trip it is always a list,
     * possibly empty.
     */
    List<ActionItem> actions;

    public ActionsWidget(JsonObject data, HomeAnnotation annotation) {
        super(data, annotation);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Rows are appended after the inflated children, so the layout's title view stays above
        // them.
        ViewGroup root = (ViewGroup) inflater.inflate(LayoutIds2.actionsWidget, null, false);
        TextView title = (TextView) root.findViewById(ViewIds.widgetTitle);
        bindTitle(title);
        for (ActionItem item : actions) {
            View actionView = createActionView(root.getContext(), item);
            // createActionView returns null for items with an empty title, and those are skipped.
            if (actionView != null) {
                root.addView(actionView);
            }
        }
        return root;
    }

    private View createActionView(final Context context, final ActionItem item) {
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.topMargin = context.getResources().getDimensionPixelSize(DimenRes.actionTopMargin);
        itemParams.gravity = Gravity.CENTER_VERTICAL;
        int iconPadding = context.getResources().getDimensionPixelOffset(DimenRes.actionIconPadding);
        int pad = context.getResources().getDimensionPixelOffset(DimenRes.standardPadding);
        int rightPadding = context.getResources().getDimensionPixelOffset(DimenRes.actionEndPadding);
        View itemView = createItemView(context, item, iconPadding);
        if (itemView != null) {
            itemView.setBackground(ContextCompat.getDrawable(context, DrawableIds2.actionBackground));
            itemView.setClickable(true);
            itemView.setLayoutParams(itemParams);
            // End padding adds the icon gap to the action end padding, so the trailing edge gets
            // more space than the leading one.
            itemView.setPadding(iconPadding, pad, rightPadding + iconPadding, pad);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The Action is built at tap time, not when the row is created.
                    Action targetAction = item.toAction();
                    if (targetAction != null) {
                        targetAction.perform(view.getContext());
                    } else {
                        Toast.makeText(context, "There was an error processing the action.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return itemView;
    }

    private View createItemView(Context context, ActionItem item, int iconPadding) {
        View itemView = null;
        // An empty or null title means no row at all, whatever icon the item has.
        if (!TextUtils.isEmpty(item.getTitle())) {
            int staticIcon = item.getIconResId();
            TextView title = new TextView(context);
            // A non-zero icon resource is drawn as a left compound drawable on the TextView
            // itself. A zero resource switches to a remote image placed beside the text in a
            // horizontal frame.
            if (staticIcon != 0) {
                title.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, item.getIconResId()), null, null, null);
                title.setCompoundDrawablePadding(iconPadding);
            }
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setMaxLines(2);
            title.setText(buildLabel(context, item));
            title.setTextColor(ContextCompat.getColor(context, ColorRes.actionTitle));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) context.getResources().getDimensionPixelSize(DimenRes.actionTextSize));
            CalligraphyUtils.applyFontToTextView(title, Typeface.DEFAULT);

            itemView = title;
            if (staticIcon == 0) {
                LinearLayout frame = new LinearLayout(context);
                int iconSize = context.getResources().getDimensionPixelSize(DimenRes.actionIconSize);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                iconParams.rightMargin = iconPadding;
                WebImage image = new WebImage(context);
                // Without a URL the frame still reserves an empty icon-sized square.
                if (item.getIconUrl() != null){
                    image.downloadImage(item.getIconUrl());
                }
                frame.addView(image, iconParams);
                frame.addView(title);
                itemView = frame;
            }
        }
        return itemView;
    }

    /**
     * Joins title and subtitle with a space and colors from the end of the title onward. For
     * example, "Call" and "now" give "Call now" with the span over 4..8, so the space is colored
     * too. A missing subtitle returns the title alone.
     */
    SpannableString buildLabel(Context context, ActionItem item) {
        String title = item.getTitle();
        String subTitle = item.getSubTitle();
        if (!TextUtils.isEmpty(subTitle)) {
            String label = String.format(Locale.getDefault(), "%s %s", title, subTitle);
            SpannableString fullStr = new SpannableString(label);
            ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.actionSubtitle));
            fullStr.setSpan(span, title.length(), label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return fullStr;
        } else {
            return new SpannableString(title);
        }
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Actions;
    }

    /**
     * Always reports content, even when there are no actions.
     */
    @Override
    public boolean hasContent() {
        return true;
    }

    @Override
    public void parseData(JsonObject data, HomeAnnotation annotation) {
        // Array objects become items in their original order; a missing key leaves actions as it
        // was.
        if (data.has("values")) {
            actions = new ArrayList<>();
            JsonArray items = data.get("values").getAsJsonArray();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    JsonObject item = items.get(i).getAsJsonObject();
                    if (item != null) {
                        actions.add(new ActionItem(item));
                    }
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
        // Writes the count first, then each item, matching the read order in the Parcel
        // constructor; a null list is written as zero items.
        dest.writeInt(this.actions != null ? this.actions.size() : 0);
        if (this.actions != null) {
            for (ActionItem actionItem : this.actions) {
                dest.writeParcelable(actionItem, flags);
            }
        }
    }

    /**
     * Reads the superclass's part first, then the count and items, in exactly the order
     * writeToParcel wrote them.
     */
    protected ActionsWidget(Parcel in) {
        super(in);
        this.actions = new ArrayList<>();
        int actionsSize = in.readInt();
        for (int i = 0; i < actionsSize; i++) {
            ActionItem actionItem = in.readParcelable(ActionItem.class.getClassLoader());
            this.actions.add(actionItem);
        }
    }

    public static final Parcelable.Creator<ActionsWidget> CREATOR = new Parcelable.Creator<ActionsWidget>() {
        @Override
        public ActionsWidget createFromParcel(Parcel source) {
            return new ActionsWidget(source);
        }

        @Override
        public ActionsWidget[] newArray(int size) {
            return new ActionsWidget[size];
        }
    };
}
