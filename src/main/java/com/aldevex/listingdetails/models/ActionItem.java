/*
 * Holds one action entry parsed from a JSON object, with display text, an icon name or URL, and
 * the raw action and target URL. toAction converts the entry into an Action, using the action
 * string to pick the type and the url as its data, and returns null when no type matches.
 * getIconResId maps the icon name to a bundled drawable. The class is Parcelable, writing and
 * reading its fields in the same fixed order.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.JsonUtils;

public class ActionItem implements Parcelable {

    String title;

    String subTitle;

    String action;

    String url;

    String icon;

    String iconUrl;

    String userAgent;

    boolean isProtected;

    /**
     * Each field comes from its own JSON key; is_protected counts as false when the key is absent.
     */
    public ActionItem(JsonObject jsonAction) {
        this.title = JsonUtils.getString(jsonAction, "title");
        this.subTitle = JsonUtils.getString(jsonAction, "sub_title");
        this.action = JsonUtils.getString(jsonAction, "action");
        this.url = JsonUtils.getString(jsonAction, "url");
        this.icon = JsonUtils.getString(jsonAction, "icon");
        this.iconUrl = JsonUtils.getString(jsonAction, "icon_url");
        this.userAgent = JsonUtils.getString(jsonAction, "user_agent");
        isProtected = jsonAction.has("is_protected") && jsonAction.get("is_protected").getAsBoolean();
    }

    /**
     * The title doubles as the Action title. A null result means the action string matched none of
     * the known forms, so callers must check for null before calling perform.
     */
    public Action toAction() {
        Action a = new Action(action, url, title, userAgent, isProtected);
        if (a.getActionType() == -1) {
            return null;
        }
        return a;
    }

    /**
     * Matches the icon name exactly and case-sensitively; the "edit-listing" name maps to the
     * edit_details drawable. Null or any unlisted name returns 0.
     */
    public int getIconResId() {

        if ("cloud".equals(icon)) {
            return R.drawable.cloud;
        }

        if ("desktop".equals(icon)) {
            return R.drawable.desktop;
        }

        if ("doc".equals(icon)) {
            return R.drawable.doc;
        }

        if ("edit-listing".equals(icon)) {
            return R.drawable.edit_details;
        }

        if ("edit-photos".equals(icon)) {
            return R.drawable.edit_photos;
        }

        if ("funds".equals(icon)) {
            return R.drawable.funds;
        }

        if ("house".equals(icon)) {
            return R.drawable.house;
        }

        if ("pdf".equals(icon)) {
            return R.drawable.pdf;
        }

        if ("piggybank".equals(icon)) {
            return R.drawable.piggy_bank;
        }

        if ("spacio".equals(icon)) {
            return R.drawable.spacio;
        }

        if ("showing".equals(icon)) {
            return R.drawable.showing;
        }

        if ("showingtime".equals(icon)) {
            return R.drawable.showing_time;
        }

        if ("icon_virtual_tour".equals(icon)) {
            return R.drawable.virtual_tour;
        }

        return 0;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads; isProtected travels as a byte, 1 for
        // true.
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeString(this.action);
        dest.writeString(this.url);
        dest.writeString(this.icon);
        dest.writeString(this.iconUrl);
        dest.writeString(this.userAgent);
        dest.writeByte(this.isProtected ? (byte) 1 : (byte) 0);
    }

    protected ActionItem(Parcel in) {
        this.title = in.readString();
        this.subTitle = in.readString();
        this.action = in.readString();
        this.url = in.readString();
        this.icon = in.readString();
        this.iconUrl = in.readString();
        this.userAgent = in.readString();
        this.isProtected = in.readByte() == 1;
    }

    public static final Creator<ActionItem> CREATOR = new Creator<ActionItem>() {
        public ActionItem createFromParcel(Parcel source) {
            return new ActionItem(source);
        }

        public ActionItem[] newArray(int size) {
            return new ActionItem[size];
        }
    };
}
