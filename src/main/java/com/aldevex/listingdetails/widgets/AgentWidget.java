/*
 * Shows a listing agent card with name, photo or initials badge, office, license, up to two phone
 * links, an email button and an inline chat box, filled from JSON fields read in parseData.
 * createView binds each piece only if its view exists in the layout and hides views whose data is
 * missing. Taps on the phones and email, and a sent message, report analytics events built from
 * analyticType and analyticLabel; the onDial and onSms callbacks report call and text events. All
 * fields round-trip through a Parcel, including whether a message was sent, so a recreated view
 * can show the sent state.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.views.DashedUnderlineSpan;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ListingUtils;
import com.aldevex.util.PhoneUtils;
import com.aldevex.viewmodel.AppLaunchPrefs;
import com.aldevex.widgets.InlineMessageView;
import com.aldevex.widgets.TextBadgeDrawable;
import com.aldevex.widgets.WebImage;

public class AgentWidget extends ListingDetailsWidget implements PhoneUtils.PhoneActionListener {

    String name;
    String initials;
    String photo;
    String office;
    String license;
    String phone1Label;
    String phone1Display;
    String phone1Action;
    boolean phone1Sms;
    String phone2Label;
    String phone2Display;
    String phone2Action;
    boolean phone2Sms;
    String email;
    String chatRecipientId;
    /**
     * Changes only when the inline chat reports a send; kept across the Parcel so a rebuilt view
     * starts in the sent state.
     */
    boolean messageSent;
    String analyticType;
    String analyticLabel;
    HomeAnnotation homeAnnotation;

    public AgentWidget(JsonObject data, HomeAnnotation annotation) {
        super(data, annotation);
    }

    /**
     * Builds "label: number" and places a DashedUnderlineSpan from just after ": " to one
     * character short of the end. For "Cell" and "555" the text is "Cell: 555" (length 9), so the
     * span covers 6..8. When the number is empty, start would pass end, so it is clamped to end
     * and the span is empty.
     */
    private Spannable buildPhoneLabel(String label, String number) {
        String text = label + ": " + number;
        DashedUnderlineSpan span = new DashedUnderlineSpan(text);
        SpannableString str = new SpannableString(text);
        int start = label.length() + 2;
        int end = text.length() - 1;
        str.setSpan(span, (start > end ? end : start), end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return str;
    }

    /**
     * Upper-cases the first letter of each space-separated word, lower-cases the rest and joins
     * the words with no separator, e.g. "buyer AGENT" gives "BuyerAgent". Runs of spaces yield
     * empty words, which are skipped.
     */
    static String capitalizeWords(String str) {
        if (str == null) return null;
        final StringBuilder ret = new StringBuilder(str.length());
        for (final String word : str.split(" ")) {
            if (!word.isEmpty()) {
                ret.append(word.substring(0, 1).toUpperCase());
                ret.append(word.substring(1).toLowerCase());
            }
        }
        return ret.toString();
    }

    @Override
    public View createView(LayoutInflater inflater) {
        final View root = inflater.inflate(LayoutIds2.agentWidget, null, false);
        TextView title = (TextView) root.findViewById(ViewIds.widgetTitle);
        bindTitle(title);
        TextView name = (TextView) root.findViewById(ViewIds.agentName);
        if (name != null) {
            name.setText(this.name);
        }
        TextView office = (TextView) root.findViewById(ViewIds.agentOffice);
        if (office != null) {
            if (this.office != null) {
                office.setText(this.office);
            } else {
                // A missing office is hidden but keeps its space, unlike a missing license or
                // phone, whose view is removed from the layout.
                office.setVisibility(View.INVISIBLE);
            }
        }
        WebImage image = (WebImage) root.findViewById(ViewIds.agentPhoto);
        if (image != null) {
            // A photo URL takes priority. Initials draw a fixed-color badge only when there is no
            // photo, and with neither the image keeps its layout default.
            if (this.photo != null) {
                image.forceDownloadImage(photo, true);
            } else if (this.initials != null) {
                int size = BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.agentBadgeSize);
                image.setImageDrawable(new TextBadgeDrawable(this.initials, size, 0xff42a5f5, 0xffffffff, true));
            }
        }
        TextView license = (TextView) root.findViewById(ViewIds.agentLicense);
        if (license != null) {
            if (this.license != null) {
                license.setText(this.license);
            } else {
                license.setVisibility(View.GONE);
            }
        }
        TextView phone1 = (TextView) root.findViewById(ViewIds.agentPhone1);
        if (phone1 != null) {
            // A phone row needs its label, display and action all present; otherwise the row is
            // removed.
            if (this.phone1Label != null && this.phone1Display != null && this.phone1Action != null) {
                phone1.setText(buildPhoneLabel(this.phone1Label, this.phone1Display));
                phone1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                phone1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // SMS-capable numbers open a contact dialog with this widget passed as its
                        // listener. Other numbers dial directly and are reported here through
                        // onDial.
                        if (AgentWidget.this.phone1Sms) {
                            PhoneUtils.showContactDialog(view.getContext(), phone1Action, AgentWidget.this);
                        } else {
                            PhoneUtils.dialNumber(view.getContext(), phone1Action);
                            onDial(phone1Action);
                        }
                    }
                });
            } else {
                phone1.setVisibility(View.GONE);
            }
        }
        TextView phone2 = (TextView) root.findViewById(ViewIds.agentPhone2);
        if (phone2 != null) {
            if (this.phone2Label != null && this.phone2Display != null && this.phone2Action != null) {
                phone2.setText(buildPhoneLabel(this.phone2Label, this.phone2Display));
                phone2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                phone2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AgentWidget.this.phone2Sms) {
                            PhoneUtils.showContactDialog(view.getContext(), phone2Action, AgentWidget.this);
                        } else {
                            PhoneUtils.dialNumber(view.getContext(), phone2Action);
                            onDial(phone2Action);
                        }
                    }
                });
            } else {
                phone2.setVisibility(View.GONE);
            }
        }
        View emailButton = root.findViewById(ViewIds.agentEmail);
        if (emailButton != null) {
            if (email != null) {
                emailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listing annotation goes into the email intent, and the event label
                        // is "Email" plus the capitalized analytic type.
                        Intent intent = ListingUtils.createEmailIntent(homeAnnotation, email, false);
                        view.getContext().startActivity(intent);
                        HsAnalytics.trackEvent("ldp", "email "+analyticType, analyticLabel, "Email"+capitalizeWords(analyticType), null, homeAnnotation);
                    }
                });
            } else {
                emailButton.setVisibility(View.GONE);
            }
        }
        final InlineMessageView messageView = (InlineMessageView) root.findViewById(ViewIds.agentMessage);
        if (messageView != null) {
            messageView.applyRecipient(chatRecipientId);
            messageView.setHomeAnnotationToAttach(homeAnnotation);
            // The hint is the name's first word, e.g. "First Last" gives "First". A name that
            // starts with a space, or has no space, is used whole.
            String sendToHint = this.name;
            int spaceIndex = sendToHint.indexOf(" ");
            if (spaceIndex > 0 && spaceIndex < this.name.length()) {
                sendToHint = sendToHint.substring(0, spaceIndex);
            }
            messageView.setSendToHint(sendToHint);
            messageView.setStatusListener(new InlineMessageView.ChatStatusListener() {
                @Override
                public void onMessageSent(boolean success) {
                    // Stores the outcome so a later createView, or a restored Parcel, can show the
                    // sent state. The positive-action mark is set only while the view still has a
                    // context.
                    messageSent = success;
                    HsAnalytics.trackEvent("ldp", "message "+analyticType, analyticLabel, null, null, homeAnnotation);
                    if (messageView.getContext() != null) {
                        AppLaunchPrefs.markPositiveActionTaken();
                    }
                }

                @Override
                public void onRecipientChecked(boolean success) {

                }
            });
            // Restores the sent look when the view is recreated after a successful send.
            if (messageSent) {
                messageView.setSentState(true);
            }
            messageView.setAnalyticsParams("chat", "send from ldp widget", analyticLabel);
        }
        return root;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Agent;
    }

    @Override
    public boolean hasContent() {
        // Requires both a title and an agent name; createView reads the name's characters to build
        // the chat hint.
        return title != null && name != null;
    }

    @Override
    public void parseData(JsonObject data, HomeAnnotation annotation) {
        this.name = getJsonString(data, "name");
        this.initials = getJsonString(data, "initials");
        this.photo = getJsonString(data, "photo");
        this.office = getJsonString(data, "office");
        this.license = getJsonString(data, "license");
        this.phone1Label = getJsonString(data, "phone1_label");
        this.phone1Display = getJsonString(data, "phone1_display");
        this.phone1Action = getJsonString(data, "phone1_action");
        // A missing flag means false; a present flag is read as a JSON boolean.
        this.phone1Sms = (data.has("phone1_sms") && data.get("phone1_sms").getAsBoolean());
        this.phone2Label = getJsonString(data, "phone2_label");
        this.phone2Display = getJsonString(data, "phone2_display");
        this.phone2Action = getJsonString(data, "phone2_action");
        this.phone2Sms = (data.has("phone2_sms") && data.get("phone2_sms").getAsBoolean());
        this.email = getJsonString(data, "email");
        this.chatRecipientId = getJsonString(data, "chat_recipient_id");
        this.analyticType = getJsonString(data, "analytic_type");
        this.analyticLabel = getJsonString(data, "analytic_label");
        // The annotation is kept for the email intent, the chat attachment and every analytics
        // event.
        this.homeAnnotation = annotation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; booleans travel as one byte
        // each.
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
        dest.writeString(this.initials);
        dest.writeString(this.photo);
        dest.writeString(this.office);
        dest.writeString(this.license);
        dest.writeString(this.phone1Label);
        dest.writeString(this.phone1Display);
        dest.writeString(this.phone1Action);
        dest.writeByte(this.phone1Sms ? (byte) 1 : (byte) 0);
        dest.writeString(this.phone2Label);
        dest.writeString(this.phone2Display);
        dest.writeString(this.phone2Action);
        dest.writeByte(this.phone2Sms ? (byte) 1 : (byte) 0);
        dest.writeString(this.email);
        dest.writeString(this.chatRecipientId);
        dest.writeByte(this.messageSent ? (byte) 1 : (byte) 0);
        dest.writeString(this.analyticType);
        dest.writeString(this.analyticLabel);
        dest.writeParcelable(this.homeAnnotation, flags);
    }

    protected AgentWidget(Parcel in) {
        super(in);
        this.name = in.readString();
        this.initials = in.readString();
        this.photo = in.readString();
        this.office = in.readString();
        this.license = in.readString();
        this.phone1Label = in.readString();
        this.phone1Display = in.readString();
        this.phone1Action = in.readString();
        this.phone1Sms = in.readByte() == 1;
        this.phone2Label = in.readString();
        this.phone2Display = in.readString();
        this.phone2Action = in.readString();
        this.phone2Sms = in.readByte() == 1;
        this.email = in.readString();
        this.chatRecipientId = in.readString();
        this.messageSent = in.readByte() == 1;
        this.analyticType = in.readString();
        this.analyticLabel = in.readString();
        this.homeAnnotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    public static final Parcelable.Creator<AgentWidget> CREATOR = new Parcelable.Creator<AgentWidget>() {
        @Override
        public AgentWidget createFromParcel(Parcel source) {
            return new AgentWidget(source);
        }

        @Override
        public AgentWidget[] newArray(int size) {
            return new AgentWidget[size];
        }
    };

    @Override
    public void onDial(String number) {
        // The event label is "Call" plus the capitalized analytic type, e.g. "CallBuyerAgent" for
        // "buyer agent".
        HsAnalytics.trackEvent("ldp", "call "+analyticType, analyticLabel, "Call"+capitalizeWords(analyticType), null, homeAnnotation);
    }

    @Override
    public void onSms(String number) {
        // Works like onDial but for texts, e.g. "TextBuyerAgent".
        HsAnalytics.trackEvent("ldp", "text "+analyticType, analyticLabel, "Text"+capitalizeWords(analyticType), null, homeAnnotation);
    }
}
