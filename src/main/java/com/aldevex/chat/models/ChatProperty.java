/*
 * Holds one listing's details for chat: address parts, price fields, room counts, rank,
 * verification flag, agent key and photo URLs. An instance is either filled field by field through
 * setters or built from a HomeAnnotation, which also derives the photo list, the agent key and the
 * listing category. It travels between Android components as a Parcelable, so writeToParcel and
 * CREATOR must keep the same field order. The photo list is sent as a count followed by that many
 * strings.
 */
package com.aldevex.chat.models;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.JsonValues;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatProperty implements Parcelable {
    private int listingId;
    private String mlsId;
    private String address;
    private String city;
    private String listingCategory;
    private String state;
    private double priceValue;
    private int price;
    private int bedrooms;
    private int bathrooms;
    private int rank;

    private boolean verified;
    private String agentKey;

    private List<String> photoUrls;

    /**
     * Prefix removed from the agent property URL to isolate the listing category. It is computed
     * once, when the class loads, from the application's base URL.
     */
    private final static String listingUrlPrefix = BaseApplication.getBaseUrl() + "/listing/view/";
    /**
     * Shared by every instance. The static block limits output to between 0 and 2 fraction digits,
     * so 3.0 prints as "3", 2.5 as "2.5" and 1.234 as "1.23".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat();

    static {
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumFractionDigits(2);
    }

    /**
     * Starts with an empty photo list so addPhotoUrl works before any setPhotoUrls call. CREATOR
     * uses this constructor before applying its setters.
     */
    public ChatProperty() {
        photoUrls = new ArrayList<>();
    }

    /**
     * Builds one "m2x" image URL for each index from 0 to getImageCount() - 1. When the annotation
     * reports no images, a single fixed placeholder URL is added instead, so the returned list is
     * never empty.
     */
    private List<String> buildPhotoUrls(HomeAnnotation home) {
        List<String> urls = new ArrayList<>();
        for (int idx = 0; idx < home.getImageCount(); ++idx) {
            String url = home.buildImageUrl("m2x", idx);
            urls.add(url);
        }

        if (urls.size() == 0) {
            urls.add("https://aldevex-cdn.s3.amazonaws.com/mra/images/no_photo_listview.png");
        }

        return urls;
    }

    public String getAddress() {
        return address;
    }

    public String getAgentKey() {
        return agentKey;
    }

    public int getBathrooms() {
        return bathrooms;
    }

    public int getBedrooms() {
        return bedrooms;
    }

    /**
     * Null comes back as an empty string, and getState does the same. writeToParcel goes through
     * these getters, so a null city or state is read back from a parcel as "".
     */
    public String getCity() {
        return city == null ? "" : city;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public int getListingId() {
        return listingId;
    }

    public String getListingCategory() {
        return listingCategory;
    }

    public String getMlsId() {
        return mlsId;
    }

    public List<String> getPhotoUrls() {
        return photoUrls;
    }

    public String getState() {
        return state == null ? "" : state;
    }

    /**
     * Adds city and state after commas only when both are non-null, for example "12 Oak St,
     * Springfield, IL". Otherwise the bare address is returned.
     */
    public String getFullAddress() {
        return city != null && state != null ? String.format("%s, %s, %s", address, city, state) : address;
    }

    public String getSummary() {
        final Resources res = BaseApplication.getAppResources();
        return String.format("%s %s | %s %s | %s %s",
                bedrooms, res.getString(StringIds.bedroomsLabel), formatPrice(),
                res.getString(StringIds.bathroomsLabel), bathrooms, res.getString(StringIds.squareFootageLabel));
    }

    public int getPrice() {
        return price;
    }

    public int getRank() {
        return rank;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Formats the double priceValue with the shared 0-to-2-digit formatter. getFormattedPrice
     * instead passes the integer price to JsonValues.formatCurrency.
     */
    public synchronized String formatPrice() {
        return decimalFormat.format(priceValue);
    }

    public String getFormattedPrice() {
        return JsonValues.formatCurrency(price);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAgentKey(String agentKey) {
        this.agentKey = agentKey;
    }

    /**
     * Appends to whatever list the field currently holds. After setPhotoUrls, that is the caller's
     * own list object.
     */
    public void addPhotoUrl(String url) {
        photoUrls.add(url);
    }

    public void setBathrooms(int bathrooms) {
        this.bathrooms = bathrooms;
    }

    public void setBedrooms(int bedrooms) {
        this.bedrooms = bedrooms;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setListingCategory(String listingCategory) {
        this.listingCategory = listingCategory;
    }

    public void setPhotoUrls(List<String> photoUrls) {
        this.photoUrls = photoUrls;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    public void setListingId(int listingId) {
        this.listingId = listingId;
    }

    public void setMlsId(String mlsId) {
        this.mlsId = mlsId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public ChatProperty(HomeAnnotation annotation) {
        listingId = annotation.getMlsId();
        mlsId = annotation.getMls();
        price = annotation.getPrice();

        address = annotation.getAddress();
        city = annotation.getCity();
        state = annotation.getState();

        bedrooms = annotation.getBedrooms();
        priceValue = annotation.getBathrooms();
        bathrooms = annotation.getSquareFootage();

        photoUrls = buildPhotoUrls(annotation);

        // A non-empty secondary text becomes the agent key as is. Otherwise the stored "agentId"
        // preference is used: null, empty or "0" leaves the key null, and any other value gets an
        // "a:" prefix, so "42" becomes "a:42".
        if (!TextUtils.isEmpty(annotation.getSecondaryText())) {
            agentKey = annotation.getSecondaryText();
        } else {
            agentKey = BaseApplication.getSharedPreferences().getString("agentId", null);
            if (agentKey == null || TextUtils.isEmpty(agentKey) || agentKey.equals("0")) {
                agentKey = null;
            } else {
                agentKey = String.format("a:%s", agentKey);
            }
        }

        // Strips the listing URL prefix and keeps the text before the next '/', so
        // <base>/listing/view/condo/123 gives "condo". If no '/' remains after stripping, indexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException.
        listingCategory = annotation.getPropertyUrlForAgent().replace(listingUrlPrefix, "");
        listingCategory = listingCategory.substring(0, listingCategory.indexOf('/'));
    }

    //region - Parcelable Implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the wire format, and CREATOR reads it back in the same order. Adding or
        // moving a field needs the matching change in both places.
        dest.writeInt(getListingId());
        dest.writeInt(getRank());
        dest.writeString(getMlsId());
        dest.writeInt(getPrice());
        dest.writeString(getAddress());
        dest.writeString(getCity());
        dest.writeString(getState());
        dest.writeString(getListingCategory());
        dest.writeInt(getBedrooms());
        dest.writeDouble(getPriceValue());
        dest.writeInt(getBathrooms());
        dest.writeString(getAgentKey());
        // The boolean is sent as 1 or 0, and CREATOR treats only 1 as true.
        dest.writeInt(isVerified() ? 1 : 0);
        // The count goes first so CREATOR knows how many URL strings follow.
        dest.writeInt(photoUrls.size());
        for (String p : photoUrls) {
            dest.writeString(p);
        }
    }

    public static final Creator<ChatProperty> CREATOR = new Creator<ChatProperty>() {
        @Override
        public ChatProperty createFromParcel(Parcel source) {
            // Reads into locals in the exact order writeToParcel wrote, then applies them through
            // the setters.
            int listingId = source.readInt();
            int rank = source.readInt();
            String mlsId = source.readString();
            int price = source.readInt();
            String address = source.readString();
            String city = source.readString();
            String state = source.readString();
            String listingCategory = source.readString();
            int bedrooms = source.readInt();
            double priceValue = source.readDouble();
            int bathrooms = source.readInt();
            String agentKey = source.readString();
            boolean verified = source.readInt() == 1;
            int numPhotos = source.readInt();
            List<String> photoUrls = new ArrayList<>();
            for (int i = 0; i < numPhotos; ++i) {
                String url = source.readString();
                photoUrls.add(url);
            }

            ChatProperty result = new ChatProperty();
            result.setListingId(listingId);
            result.setRank(rank);
            result.setMlsId(mlsId);
            result.setPrice(price);
            result.setAddress(address);
            result.setCity(city);
            result.setState(state);
            result.setListingCategory(listingCategory);
            result.setBedrooms(bedrooms);
            result.setPriceValue(priceValue);
            result.setBathrooms(bathrooms);
            result.setAgentKey(agentKey);
            result.setVerified(verified);
            result.setPhotoUrls(photoUrls);

            return result;
        }

        @Override
        public ChatProperty[] newArray(int size) {
            return new ChatProperty[size];
        }
    };

    //endregion
}
