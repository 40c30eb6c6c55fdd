/*
 * Describes one tappable action on a listing-details screen and carries it out. The constructors
 * turn an action string into an integer type once, through resolveActionType, and keep the
 * payload, title, user agent and protected flag beside it. perform then either handles the type on
 * the spot (clipboard, e-mail, SMS, phone) or posts the action on the event bus for another
 * component to open. Instances are passed on as Parcelables, which write the resolved type rather
 * than the original action string.
 */
package com.aldevex.listingdetails.models;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.events.EventBusHelper;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;

public class Action implements Parcelable {

    int actionType;

    String data;

    String title;

    String userAgent;

    boolean isProtected;

    /**
     * Single-string form: the action string also serves as data and title, so new
     * Action("tel:555") passes "tel:555" on as its data.
     */
    public Action(String action) {
        this(action, action, action);
    }

    public Action(String action, String data) {
        this(action, data, data);
    }

    public Action(String action, String data, String title) {
        this(action, data, title, false);
    }

    public Action(String action, String data, String title, boolean protect) {
        this(action, data, title, null, protect);
    }

    /**
     * All shorter constructors end here; the type is fixed at this point and is never recomputed,
     * not even after unparcelling.
     */
    public Action(String action, String data, String title, String userAgent, boolean protect) {
        this.actionType = resolveActionType(action);
        this.data = data;
        this.title = title;
        this.userAgent = userAgent;
        isProtected = protect;
    }

    // action types: 0 copy, 1 e-mail, 2 edit photos, 3 browser, 4 pdf, 5 sms, 6 phone, 7 mortgage request
    private int resolveActionType(String action) {
        // Checks run in a fixed order and the first match wins, so any string containing "copy" is
        // type 0 even if it is also a URL. Null or unmatched input falls through to -1.
        if (action != null) {
            if (action.contains("copy")) {
                return 0;
            }
            if (action.equals("edit-photos")) {
                return 2;
            }
            if (action.contains("mailto:")) {
                return 1;
            }
            if (action.equals("edit-listing")
                    || action.equals("web-view")
                    || action.contains("http://")
                    || action.contains("https://")) {
                if (!action.toLowerCase().endsWith(".pdf")) {
                    return 3;
                } else {
                    // if URL ends with .pdf, open it using pdf view instead
                    return 4;
                }
            }
            if ("pdf-view".equals(action)) {
                return 4;
            }
            if (action.contains("sms:")) {
                return 5;
            }
            if (action.contains("tel:")) {
                return 6;
            }
            if (action.equals("mortgage-request-form")) {
                return 7;
            }
        }
        return -1;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public int getActionType() {
        return actionType;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Does nothing for -1. Types 0, 1, 5 and 6 act directly with the given context, while 2, 3, 4
     * and 7 are posted as a WidgetActionEvent carrying this action, so a listener decides how to
     * show it.
     */
    public void perform(Context context) {

        if (getActionType() == -1) {
            return;
        }

        switch (getActionType()) {
            case 0:
                ClipboardManager clipboard =
                        (ClipboardManager) BaseApplication.getSystemServiceByName(Context.CLIPBOARD_SERVICE);
                // The data string is used both as the clip label and as its text.
                ClipData clip = ClipData.newPlainText(getData(), getData());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                EmailValidator.sendEmail(context, getData());
                break;
            case 6:
                PhoneUtils.showContactDialog(context, getData(), null);
                break;
            case 5:
                PhoneUtils.sendSms(context, getData());
                break;
            case 3:
            case 4:
            case 2:
            case 7:
                EventBusHelper.postEvent(new WidgetActionEvent(WidgetType.Actions, this));
                break;
        }

    }

    public boolean isProtected() {
        return isProtected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; the boolean goes as one
        // byte, 1 for true.
        dest.writeInt(this.actionType);
        dest.writeString(this.data);
        dest.writeString(this.title);
        dest.writeString(this.userAgent);
        dest.writeByte(this.isProtected ? (byte) 1 : (byte) 0);
    }

    protected Action(Parcel in) {
        this.actionType = in.readInt();
        this.data = in.readString();
        this.title = in.readString();
        this.userAgent = in.readString();
        this.isProtected = in.readByte() == 1;
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
