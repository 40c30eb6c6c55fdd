/*
 * Renders one full-width button as a listing details widget. Its title and target come from an
 * ActionItem built from the widget JSON in parseData and carried across parcelling. The action is
 * resolved on each click, and a null result shows an error toast instead.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.aldevex.DimenRes;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionItem;
import com.aldevex.search.HomeAnnotation;

public class ButtonActionWidget extends ListingDetailsWidget {

    /**
     * Stays null until parseData runs or the parcel constructor reads it; createView dereferences
     * it, so hasContent is what guards the view.
     */
    ActionItem actionItem;

    public ButtonActionWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    @Override
    public View createView(LayoutInflater inflater) {

        final Context context = inflater.getContext();
        int padding = context.getResources().getDimensionPixelSize(DimenRes.standardPadding);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        Button button = new Button(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setText(actionItem.getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resolved anew on each click rather than cached when the view is created.
                Action targetAction = actionItem.toAction();
                if (targetAction != null) {
                    targetAction.perform(view.getContext());
                } else {
                    Toast.makeText(context, "There was an error processing the action.", Toast.LENGTH_LONG).show();
                }
            }
        });
        root.addView(button);

        return root;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.ButtonAction;
    }

    @Override
    public boolean hasContent() {
        // A widget that lacks a title or an action that converts to a non-null Action reports no
        // content.
        return actionItem != null && actionItem.getTitle() != null && actionItem.toAction() != null;
    }

    @Override
    public void parseData(JsonObject json, HomeAnnotation annotation) {
        actionItem = new ActionItem(json);
    }

    /*
     * Parcelable implementation
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass's fields are written first, and the parcel constructor reads them back in
        // the same order before actionItem.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(actionItem, flags);
    }

    protected ButtonActionWidget(Parcel in) {
        super(in);
        this.actionItem = in.readParcelable(ActionItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<ButtonActionWidget> CREATOR = new Parcelable.Creator<ButtonActionWidget>() {
        @Override
        public ButtonActionWidget createFromParcel(Parcel source) {
            return new ButtonActionWidget(source);
        }

        @Override
        public ButtonActionWidget[] newArray(int size) {
            return new ButtonActionWidget[size];
        }
    };
}
