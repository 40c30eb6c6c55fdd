/*
 * Shows a listing's public and agent remarks in one widget, with two buttons that switch a fading
 * ViewFlipper between the two texts. parseData reads the remark texts and button titles from the
 * JSON node and builds the location parts from the annotation. createView then fills each text
 * view and appends a location line to it. The publicRemarksSelected flag is shared by the click
 * listeners and later createView calls, so a rebuilt view opens on the last chosen side. The
 * parcel methods write and read the six strings in the same order.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.TextViewUtils;

public class RemarksWidget extends ListingDetailsWidget {
    String publicRemarks;
    String agentRemarks;
    String publicRemarksTitle;
    String agentRemarksTitle;

    String streetAddress;
    String cityState;
    /**
     * True when the public side is showing; createView maps true to flipper child 1 and false to
     * child 0. It is not written to the parcel, so a restored widget starts on child 0.
     */
    boolean publicRemarksSelected = false;

    public RemarksWidget(JsonObject node, HomeAnnotation annotation) {
        super(node, annotation);
    }

    /**
     * Builds the location line from the format string only when both parts are set, and otherwise
     * passes null to addLinks. cityState is built by string concatenation in parseData, so after
     * parsing only a null streetAddress leaves the line null.
     */
    private void setLocationText(Context context, TextView textView) {
        String locationString = null;
        if (streetAddress != null && cityState != null) {
            locationString = String.format(context.getString(StringIds.remarksLocationFormat), streetAddress, cityState);
        }
        TextViewUtils.addLinks(textView, 7, locationString);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(LayoutIds2.remarksWidget, null, false);

        Animation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setDuration(280L);
        Animation outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setDuration(280L);
        final ViewFlipper flipper = (ViewFlipper)view.findViewById(ViewIds.remarksFlipper);
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);
        // Restores the last selection before the buttons are wired, so a view created again after
        // a click shows the same side.
        flipper.setDisplayedChild(publicRemarksSelected ? 1 : 0);

        final Button agentButton = (Button)view.findViewById(ViewIds.agentRemarksButton);
        final Button publicButton = (Button)view.findViewById(ViewIds.publicRemarksButton);

        // Both buttons are needed because each listener also changes the other button's selected
        // state.
        if (publicButton != null && agentButton != null) {
            // agent remarks button listener
            if (agentRemarks != null) {
                // A button gets its listener and its text view only when its remarks exist; with
                // only one kind present, the other button keeps its layout defaults and has no
                // click handling.
                agentButton.setSelected(!publicRemarksSelected);
                agentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks on the already selected button are ignored, so the flipper only
                        // moves when the side changes. The field, both buttons and the flipper are
                        // switched together.
                        if (!v.isSelected()) {
                            RemarksWidget.this.publicRemarksSelected = false;
                            publicButton.setSelected(false);
                            agentButton.setSelected(true);
                            flipper.showNext();
                        }
                    }
                });
                TextView agentRemarksView = (TextView) view.findViewById(ViewIds.agentRemarksText);
                if (agentRemarksView != null) {
                    agentRemarksView.setText(agentRemarks);
                    setLocationText(inflater.getContext(), agentRemarksView);
                }
            }
            // public remarks button listener
            if (publicRemarks != null) {
                publicButton.setSelected(publicRemarksSelected);
                publicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!v.isSelected()) {
                            RemarksWidget.this.publicRemarksSelected = true;
                            publicButton.setSelected(true);
                            agentButton.setSelected(false);
                            flipper.showPrevious();
                        }
                    }
                });
                TextView publicRemarksView = (TextView) view.findViewById(ViewIds.publicRemarksText);
                if (publicRemarksView != null) {
                    publicRemarksView.setText(publicRemarks);
                    setLocationText(inflater.getContext(), publicRemarksView);
                }
            }

            // configuration for title of each button
            if (!TextUtils.isEmpty(publicRemarksTitle)) {
                publicButton.setText(publicRemarksTitle);
            }

            if (!TextUtils.isEmpty(agentRemarksTitle)) {
                agentButton.setText(agentRemarksTitle);
            }
        }

        return view;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Remarks;
    }

    @Override
    public boolean hasContent() {
        // Either remark alone is enough for content, even when the titles are missing.
        return publicRemarks != null || agentRemarks != null;
    }

    @Override
    public void parseData(JsonObject node, HomeAnnotation annotation) {
        publicRemarks = getJsonString(node, "public_remarks");
        agentRemarks = getJsonString(node, "agent_remarks");
        publicRemarksTitle = getJsonString(node, "public_remarks_title");
        agentRemarksTitle = getJsonString(node, "agent_remarks_title");

        // The location parts come from the annotation, not from the node.
        streetAddress = annotation.getMls();
        cityState = annotation.getAddress() + ", " + annotation.getCity();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data goes first, and the Parcel constructor reads in the same order; any new
        // field must be added at the same position in both.
        super.writeToParcel(dest, flags);
        dest.writeString(publicRemarks);
        dest.writeString(agentRemarks);
        dest.writeString(publicRemarksTitle);
        dest.writeString(agentRemarksTitle);
        dest.writeString(streetAddress);
        dest.writeString(cityState);
    }

    protected RemarksWidget(Parcel in) {
        super(in);
        this.publicRemarks = in.readString();
        this.agentRemarks = in.readString();
        this.publicRemarksTitle = in.readString();
        this.agentRemarksTitle = in.readString();
        this.streetAddress = in.readString();
        this.cityState = in.readString();
    }

    public static final Parcelable.Creator<RemarksWidget> CREATOR = new Parcelable.Creator<RemarksWidget>() {
        @Override
        public RemarksWidget createFromParcel(Parcel source) {
            return new RemarksWidget(source);
        }

        @Override
        public RemarksWidget[] newArray(int size) {
            return new RemarksWidget[size];
        }
    };
}
