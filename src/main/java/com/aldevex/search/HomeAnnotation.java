/*
 * Models one property listing, or a map cluster of listings, for the search screens, and turns its
 * raw data into display text, colors, image links and share text. A listing is built from compact
 * JSON through getJsonFieldMap and setField, copied field by field, or rebuilt from a Parcel in
 * the same order writeToParcel wrote it. Labels, colors and status checks all consult the shared
 * BrandConfig singleton, so the theme list "mraPropertyThemeList" and option lists such as
 * "mraFilterPropertyStatusList" must be loaded before they are used. A cluster is a listing whose
 * type is GENERIC_CLUSTER and which holds more than one member, and price, summary, color and
 * equality switch to cluster rules in that case.
 */
package com.aldevex.search;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.login.crypto.MlsCredentialStore;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeOptions.PropertyStatus;
import com.aldevex.search.HomeOptions.PropertyType;
import com.aldevex.search.ThemeItem.ColorType;
import com.aldevex.util.JsonValues;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAnnotation implements Parcelable {
    /**
     * Parallel to imageSizeKeys and sorted in ascending order: index i pairs a width in pixels
     * with the size key that goes into image paths, so 480 maps to "m" and 2048 to "l2x".
     */
    private static final int[] imageSizes = new int[]{ 133, 266, 480, 960, 1024, 2048 };
    /**
     * Each key is the path segment buildImageUrl puts into an image link, and its position must
     * stay in step with imageSizes.
     */
    private static final String[] imageSizeKeys = new String[]{ "s", "s2x", "m", "m2x", "l", "l2x" };
    /**
     * Cache shared by all instances, mapping short JSON keys to field names; getJsonFieldMap
     * builds it on first use and returns the same map afterwards.
     */
    private static Map<String, String> jsonFieldMap = null;

    /**
     * Android builds listings from a Parcel through this static creator, which passes the Parcel
     * to the Parcel constructor.
     */
    public static final Parcelable.Creator<HomeAnnotation> CREATOR = new Parcelable.Creator<HomeAnnotation>() {
        public HomeAnnotation createFromParcel(Parcel in) {
            return new HomeAnnotation(in);
        }

        public HomeAnnotation[] newArray(int size) {
            return new HomeAnnotation[size];
        }
    };

    /**
     * Whole currency units, read by getPriceText, getPriceLabel and the cluster price range.
     */
    protected int price;
    /**
     * Looked up from the "mraPropertyTypeList" option list by number, so it stays null when that
     * list is absent or holds no item with that number.
     */
    protected OptionItem propertyType;
    protected boolean favorite;
    protected boolean hiddenListing;

    /**
     * Set from the "lt" and "ln" JSON keys; the no-argument constructor starts it at 0,0 so
     * toString and writeToParcel always have a value to read.
     */
    private Coordinate coordinate;
    /**
     * Text form of the coordinate set by updateCoordinateString; setCoordinate does not refresh
     * it.
     */
    private String coordinateString;

    private String propertyUrl;
    private String detailsJsonUrl;
    private String requestShowingUrl;
    private String emailFriendUrl;
    private String address;
    private String city;
    private String state;
    private String zipCode;
    private String mls;
    private int mlsId;
    private String imageUrl;
    private int imageCount;
    private int imageWidth;
    private int imageHeight;
    private String propertyUid;
    private String alternateUid;
    private int bedrooms;
    private double bathrooms;
    private double acres;
    private int squareFootage;
    private int yearBuilt;
    private String statusText;
    private String listingAgentId;
    private String broker;
    private boolean featured;
    /**
     * Raw string; isForeclosed treats null, empty and "0" as not foreclosed.
     */
    private String foreclosureStatus;
    /**
     * Raw status value compared, ignoring case, against option values in hasStatus and used
     * directly as a theme key in labels and colors.
     */
    private String propertyStatus;
    private boolean newListing;
    private String soldDate;
    /**
     * When a "d" value arrives before any listing date, setField also copies it into listingDate.
     */
    private Date date;
    private Date listingDate;
    private int id18 = 0;
    /**
     * Both open-house lists hold date strings exactly as they came from JSON; hasOpenHouse checks
     * only that either list is non-empty.
     */
    private ArrayList<String> openHouseDates = new ArrayList<>();
    private ArrayList<String> brokerOpenHouseDates = new ArrayList<>();
    private boolean contingency;
    private boolean prominentCourtesyOf;
    private boolean addressHidden;
    private double propertyTax;
    private double associationDues;
    private boolean availableForPurchase;

    /**
     * Members of a cluster; isCluster needs more than one, and the price range, summary, colors
     * and equality all read this list.
     */
    private ArrayList<HomeAnnotation> clusteredAnnotations = new ArrayList<>();
    /**
     * A set, so adding the same listing twice keeps one copy by equals and hashCode.
     */
    private Set<HomeAnnotation> linkedAnnotations = new HashSet<>();
    /**
     * Overrides the "mraCustomerShortCode" config value when buildImageUrl builds a listing-image
     * path.
     */
    private String shortCode;
    private String secondaryText;
    /**
     * Values for config-defined search fields, filled by setField under EXTRA_FIELD and keyed by
     * field name; each map holds one kind of field type.
     */
    private Map<String, Boolean> checkboxValues;
    private Map<String, Double> rangeValues;
    private Map<String, Date> dateValues;
    private Map<String, List<String>> optionListValues;

    /**
     * Leaves every string null and every number zero, but creates the coordinate and the
     * extra-field maps so lookups and writeToParcel need no null checks.
     */
    public HomeAnnotation() {
        coordinate = new Coordinate(0.0, 0.0);
        checkboxValues = new HashMap<>();
        rangeValues = new HashMap<>();
        dateValues = new HashMap<>();
        optionListValues = new HashMap<>();
    }

    /**
     * Keeps at most one decimal place and drops a zero fraction, so 2.0 gives "2", 2.5 gives "2.5"
     * and 2.25 gives "2.2" under the format's default half-even rounding.
     */
    public synchronized String getBathroomsText() {
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(bathrooms);
    }

    /**
     * For a cluster the text is a low-to-high range over its members; for a single listing it is
     * the shared currency format of price.
     */
    public String getPriceText() {
        String priceText = null;
        if (this.isCluster()) {
            if (clusteredAnnotations.size() > 0) {
                // Starting the minimum at Double.MAX_VALUE lets the first member's price replace
                // it; one pass then finds both ends of the range.
                double minPrice = Double.MAX_VALUE;
                double maxPrice = Double.MIN_VALUE;
                for (HomeAnnotation a : clusteredAnnotations) {
                    if (a.getPrice() < minPrice) {
                        minPrice = a.getPrice();
                    }
                    if (a.getPrice() > maxPrice) {
                        maxPrice = a.getPrice();
                    }
                }
                // Members priced 250000 and 410000 give "$250,000 - $410,000".
                DecimalFormat df = new DecimalFormat("$###,###");
                priceText =  String.format("%s - %s", df.format(minPrice), df.format(maxPrice));
            } else {
                priceText = "";
            }
        } else {
            priceText = JsonValues.formatCurrency(price);
        }
        return priceText;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * True only when both the city and the street address are non-null and non-empty.
     */
    public boolean hasCityAndAddress() {
        return !TextUtils.isEmpty(city) && !TextUtils.isEmpty(address);
    }

    /**
     * The street part is blank when addressHidden is set, and null city, state or zip become
     * blanks, so a hidden address with city C, state S and zip Z gives " C, S Z".
     */
    public String getFullAddress() {
        String addressText = addressHidden ? "" : address;
        return String.format(Locale.getDefault(), "%s %s, %s %s", addressText, city == null ? "" : city, state == null ? "" : state, zipCode == null ? "" : zipCode);
    }

    /**
     * Any non-empty foreclosure code other than "0" counts as foreclosed.
     */
    private boolean isForeclosed() {
        return foreclosureStatus != null && foreclosureStatus.length() > 0 && !"0".equals(foreclosureStatus);
    }

    /**
     * Reads the extra date field "PriceReducedDate", so it is false whenever the listing JSON
     * carried no such field.
     */
    public boolean isPriceReduced() {
        Date pricReducedDate = getDateValue("PriceReducedDate");
        // reduced within the last seven days
        return (pricReducedDate != null && pricReducedDate.getTime() >  (System.currentTimeMillis() - 604800000L));
    }

    /**
     * Swaps each ADDRESS token in braces for the address; a null or empty template gives "" and
     * not null.
     */
    private String fillAddressPlaceholder(String s) {
        if (!TextUtils.isEmpty(s)) {
            // The braces are escaped because replaceAll treats its pattern as a regular
            // expression.
            return s.replaceAll("\\{" + PropertyField.ADDRESS.toString() + "\\}", getAddress());
        }
        return "";
    }

    // replaces {field} tokens with listing values; {br} becomes a line break
    private String fillTemplate(String template) {
        // Tokens with no matching field are left in place; each known token is swapped for its
        // value, so "Beds: {br}" style text becomes HTML with "<br/>" and listing values.
        String formattedString = template;
        // Each pass searches the whole string again for the first brace pair; i only limits how
        // many passes run, and the loop ends at once when either brace is gone.
        for (int i = 0; i < formattedString.length(); i++) {
            int start = formattedString.indexOf("{");
            int end = formattedString.indexOf("}");
            if (!formattedString.contains("{") || !formattedString.contains("}")) break;
            // The token is the text between the first "{" and the first "}", and left and right
            // are everything outside that pair.
            String token = formattedString.substring(start + 1, end);
            String left = formattedString.substring(0, start);
            String right = formattedString.substring(end + 1, formattedString.length());
            if (token.equalsIgnoreCase("br")) {
                formattedString = left + "<br/>" + right;
                // Moves i past the inserted "<br/>", which is five characters long.
                i = start + 5;
            } else {
                // Matching ignores case, and numeric fields are turned into text by string
                // concatenation.
                if (token.equalsIgnoreCase(PropertyField.PRICE.toString())) {
                    formattedString = left + getPriceText() + right;
                    i = start + getPriceText().length();
                } else if (token.equalsIgnoreCase(PropertyField.ADDRESS.toString())) {
                    formattedString = left + getAddress() + right;
                    i = start + getAddress().length();
                } else if (token.equalsIgnoreCase(PropertyField.CITY.toString())) {
                    formattedString = left + getCity() + right;
                    i = start + getCity().length();
                } else if (token.equalsIgnoreCase(PropertyField.STATE.toString())) {
                    formattedString = left + getState() + right;
                    i = start + getState().length();
                } else if (token.equalsIgnoreCase(PropertyField.ZIPCODE.toString())) {
                    formattedString = left + getZipCode() + right;
                    i = start + getZipCode().length();
                } else if (token.equalsIgnoreCase(PropertyField.BEDROOMS.toString())) {
                    formattedString = left + getBedrooms() + right;
                    i = start + String.valueOf(getBedrooms()).length();
                } else if (token.equalsIgnoreCase(PropertyField.BATHROOMS.toString())) {
                    formattedString = left + getBathroomsText() + right;
                    i = start + getBathroomsText().length();
                } else if (token.equalsIgnoreCase(PropertyField.SQR_FOOTAGE.toString())) {
                    formattedString = left + getSquareFootageText() + right;
                    i = start + getSquareFootageText().length();
                } else if (token.equalsIgnoreCase(PropertyField.YEAR_BUILT.toString())) {
                    formattedString = left + getYearBuilt() + right;
                    i = start + String.valueOf(getYearBuilt()).length();
                }
            }
        }

        return formattedString;
    }

    /**
     * Looks up every option item named like the wanted status and reports a match when any of
     * their values equals this listing's status, ignoring case; a null list or null status gives
     * false.
     */
    private boolean hasStatus(OptionList propertyStatusList, PropertyStatus find) {
        if (propertyStatusList != null) {
            List<OptionItem> items = propertyStatusList.findAllByName(find.getName());
            if (items != null) {
                for (OptionItem oi : items) {
                    if (oi.getValue().equalsIgnoreCase(propertyStatus)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Copies every field from other; lists, sets and maps get new containers holding the same
     * elements, while the coordinate, dates and property type item are shared references.
     */
    public HomeAnnotation(HomeAnnotation other) {
        coordinate = other.getCoordinate();
        coordinateString = other.getCoordinateString();

        propertyUrl = other.propertyUrl;
        detailsJsonUrl = other.getDetailsJsonUrl();
        requestShowingUrl = other.getRequestShowingUrl();
        emailFriendUrl = other.getEmailFriendUrl();
        address = other.getAddress();
        city = other.getCity();
        state = other.getState();
        zipCode = other.getZipCode();
        mls = other.mls;
        mlsId = other.getMlsId();
        price = other.getPrice();
        imageUrl = other.getImageUrl();
        imageCount = other.getImageCount();
        imageWidth = other.getImageWidth();
        imageHeight = other.getImageHeight();
        propertyUid = other.getPropertyUid();
        alternateUid = other.getAlternateUid();
        bedrooms = other.getBedrooms();
        bathrooms = other.getBathrooms();
        acres = other.getAcres();
        squareFootage = other.getSquareFootage();
        yearBuilt = other.getYearBuilt();
        statusText = other.getStatusText();
        listingAgentId = other.getListingAgentId();
        broker = other.getBroker();
        featured = other.featured;
        foreclosureStatus = other.getForeclosureStatus();
        propertyStatus = other.getPropertyStatus();
        propertyType = other.getPropertyType();
        newListing = other.newListing;
        soldDate = other.getSoldDate();
        favorite = other.favorite;
        hiddenListing = other.hiddenListing;
        addressHidden = other.addressHidden;
        contingency = other.contingency;
        prominentCourtesyOf = other.prominentCourtesyOf;
        propertyTax = other.propertyTax;
        associationDues = other.associationDues;
        availableForPurchase = other.availableForPurchase;

        listingDate = other.getListingDate();

        // New containers mean that adding or removing entries on the copy does not change other's
        // lists or maps.
        openHouseDates = new ArrayList<>(other.getOpenHouseDates());
        brokerOpenHouseDates = new ArrayList<>(other.getBrokerOpenHouseDates());
        clusteredAnnotations = new ArrayList<>(other.getClusteredAnnotations());
        linkedAnnotations = new HashSet<>(other.getLinkedAnnotations());
        date = other.getDate();
        id18 = other.getId18();
        shortCode = other.shortCode;
        secondaryText = other.secondaryText;

        checkboxValues = new HashMap<>();
        checkboxValues.putAll(other.checkboxValues);
        rangeValues = new HashMap<>();
        rangeValues.putAll(other.rangeValues);
        dateValues = new HashMap<>();
        dateValues.putAll(other.dateValues);
        optionListValues = new HashMap<>();
        optionListValues.putAll(other.optionListValues);
    }

    /**
     * Single listings are equal when their property URLs match or are both null, and two clusters
     * are equal when their member lists are equal in order. A cluster and a single listing are
     * equal only when checkLinkedAnnotations is true and the single listing equals one of the
     * cluster's members.
     */
    public boolean isEqualTo(Object o, boolean checkLinkedAnnotations) {
        if (this == o) return true;
        if (o == null || !(o instanceof HomeAnnotation)) return false;
        HomeAnnotation homeAnnotation = (HomeAnnotation) o;

        //if one is a cluster and the other is not a cluster
        //check all related annotations
        if ((isCluster() && !homeAnnotation.isCluster()) || (!isCluster() && homeAnnotation.isCluster())) {
            // With the flag off, a cluster and a single listing are never equal, which is how
            // equals behaves.
            if (checkLinkedAnnotations) {
                List<HomeAnnotation> relatedAnnotations;
                if (isCluster()) {
                    relatedAnnotations = this.getClusteredAnnotations();
                    for (HomeAnnotation relatedAnnotation : relatedAnnotations) {
                        if (homeAnnotation.equals(relatedAnnotation)) {
                            return true;
                        }
                    }
                } else {
                    relatedAnnotations = homeAnnotation.getClusteredAnnotations();
                    for (HomeAnnotation relatedAnnotation : relatedAnnotations) {
                        if (this.equals(relatedAnnotation)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else if (isCluster() && homeAnnotation.isCluster()) {
            //if both are clusters
            //compare size of clusters and the actual cluster contents
            return (getClusterSize() == homeAnnotation.getClusterSize() && getClusteredAnnotations().equals(homeAnnotation.clusteredAnnotations));
        }
        // Reached only when neither side is a cluster; two null URLs count as equal.
        return !(propertyUrl != null ? !propertyUrl.equals(homeAnnotation.propertyUrl) : homeAnnotation.propertyUrl != null);
    }

    /**
     * Delegates with linked checks off, so equals stays symmetric between a cluster and a listing.
     */
    @Override
    public boolean equals(Object o) {
        return isEqualTo(o, false);
    }

    /**
     * Uses only the property URL; clusters usually hash alike when their URL is null, which still
     * agrees with equals.
     */
    @Override
    public int hashCode() {
        return propertyUrl != null ? propertyUrl.hashCode() : 0;
    }

    /**
     * Reads the coordinate first, then walks every JSON key, maps it to a field name through
     * getJsonFieldMap and hands the value to setField. Keys with no mapping are skipped, so new
     * server keys do nothing until they are mapped.
     */
    public HomeAnnotation(JSONObject jsonObject, String imageBaseUrl) throws JSONException {
        // Fetches the config singleton before any field is parsed, since setField and
        // getJsonFieldMap read it.
        BrandConfig.getInstance();
        openHouseDates = new ArrayList<>();
        brokerOpenHouseDates = new ArrayList<>();

        checkboxValues = new HashMap<>();
        rangeValues = new HashMap<>();
        dateValues = new HashMap<>();
        optionListValues = new HashMap<>();

        // get throws JSONException when "lt" or "ln" is missing, so a listing without a location
        // cannot be built from JSON.
        coordinate = new Coordinate(JsonValues.toDouble(jsonObject.get("lt")), JsonValues.toDouble(jsonObject.get("ln")));
        updateCoordinateString(coordinate);
        // The local variable hides the static field of the same name; both point to the shared
        // cached map.
        Map<String, String> jsonFieldMap = getJsonFieldMap();

        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String jsonName = (String) iterator.next();
            // Unmapped keys yield null and are skipped before the value is read.
            String initName = jsonFieldMap.get(jsonName);
            if (initName == null) {
                continue;
            }
            Object value = jsonObject.get(jsonName);
            if (value == null) {
                continue;
            }

            // Config-added search fields are expected to resolve to EXTRA_FIELD here, which
            // setField handles by their field type.
            PropertyField field = PropertyField.fromString(initName);
            switch (field) {
                // Location keys are skipped because the coordinate was already read before the
                // loop.
                case LATITUDE:
                case LONGITUDE:
                    break;

                // Clearing first means that a repeated key replaces the list instead of adding to
                // it; a non-array value gives a null array and leaves the list empty.
                case OPEN_HOUSE_DATES:
                    openHouseDates.clear();
                    JSONArray jsonValueArray = jsonObject.optJSONArray(jsonName);
                    for (int i = 0; jsonValueArray != null && i < jsonValueArray.length(); i++) {
                        String dateString = jsonValueArray.getString(i);
                        openHouseDates.add(dateString);
                    }
                    break;

                case BROKER_OPEN_HOUSE_DATES:
                    brokerOpenHouseDates.clear();
                    JSONArray jsonValueArray2 = jsonObject.optJSONArray(jsonName);
                    for (int i = 0; jsonValueArray2 != null && i < jsonValueArray2.length(); i++) {
                        String dateString = jsonValueArray2.getString(i);
                        brokerOpenHouseDates.add(dateString);
                    }
                    break;

                // All scalar fields go through setField, which also serves callers that set single
                // fields.
                default:
                    setField(field, initName, value);
            }
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getMlsId() {
        return mlsId;
    }

    public int getPrice() {
        return price;
    }

    public double getBathrooms() {
        return bathrooms;
    }

    public boolean isProminentCourtesyOf() {
        return prominentCourtesyOf;
    }

    public boolean isContingency() {
        return contingency;
    }

    public boolean isHiddenListing() {
        return hiddenListing;
    }

    public int getBedrooms() {
        return bedrooms;
    }

    /**
     * Uses the default locale's grouping, so 1800 gives "1,800" in English locales.
     */
    public String getSquareFootageText() {
        return NumberFormat.getIntegerInstance().format(squareFootage);
    }

    public int getSquareFootage() {
        return squareFootage;
    }

    public int getYearBuilt() {
        return yearBuilt;
    }

    public double getAcres() {
        return acres;
    }

    public String getZipCode() {
        return zipCode;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    /**
     * Single listings take a status label from the theme list first, then from the status option's
     * label, then the raw status; clusters always get "".
     */
    public String getStatusLabel() {
        String s = null;
        if (!isCluster()) {
            ThemeList themeList = BrandConfig.getInstance().getThemeList("mraPropertyThemeList");
            if (themeList != null) {
                // status themes: open house, new, reduced, featured, foreclosed, rental
                if (isActive() || isContingent()) {
                    s = findThemeLabel(themeList, false);
                    if (s != null) {
                        return s;
                    }
                }
            }

            // Reached when there is no theme list, the listing is neither active nor contingent,
            // or no theme entry applied.
            OptionList propertyStatusList = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
            if (propertyStatusList != null) {
                OptionItem opt = propertyStatusList.findByValue(propertyStatus);
                if (opt != null) {
                    s =  opt.getLabel();
                    if (!TextUtils.isEmpty(s)) {
                        return s;
                    }
                }
            }

            // May be null when the listing carried no status.
            return getPropertyStatus();
        }

        return "";
    }

    /**
     * Like getStatusLabel but uses the short theme text and the theme text for the status itself,
     * and returns null when there is no theme list or no status.
     */
    public String getThemeLabel() {
        String s = null;
        ThemeList themeList = BrandConfig.getInstance().getThemeList("mraPropertyThemeList");
        if (themeList != null) {
            // status themes: open house, new, reduced, featured, foreclosed, rental
            if (isActive() || isContingent()) {
                s = findThemeLabel(themeList, true);
                if (s != null) {
                    return s;
                }
            }

            if (propertyStatus != null) {
                s = themeList.getText(propertyStatus, true);
                if (!TextUtils.isEmpty(s)) {
                    return s;
                }
                // The raw status is returned when the theme list has no text for it.
                return propertyStatus;
            }
        }

        return null;
    }

    /**
     * Checks themes in fixed priority: open house, then, for active listings only, new, reduced,
     * featured, foreclosed and rental type. A theme wins only when it has non-empty text and the
     * condition holds, so a listing that is both new and reduced shows "New".
     */
    protected String findThemeLabel(ThemeList themeList, boolean useShortText) {
        String s = themeList.getText("Open House", useShortText);
        if (!TextUtils.isEmpty(s) && hasOpenHouse()) {
            return s;
        }

        // Open house applies to contingent listings too, but the later themes need an active or
        // rental status.
        if (isActive()) {
            s = themeList.getText("New", useShortText);
            if (!TextUtils.isEmpty(s) && newListing) {
                return s;
            }
            s = themeList.getText("Reduced", useShortText);
            if (!TextUtils.isEmpty(s) && isPriceReduced()) {
                return s;
            }
            s = themeList.getText("Featured", useShortText);
            if (!TextUtils.isEmpty(s) && isFeatured()) {
                return s;
            }
            s = themeList.getText("Foreclosed", useShortText);
            if (!TextUtils.isEmpty(s) && isForeclosed()) {
                return s;
            }

            // The rental check and the theme key use the property type's value, so the theme list
            // must hold an entry under that value.
            if (propertyType != null) {
                String ptype = propertyType.getValue();
                if (ptype != null && PropertyType.fromString(ptype) == PropertyType.RENTAL) {
                    s = themeList.getText(ptype, useShortText);
                    if (!TextUtils.isEmpty(s)) {
                        return s;
                    }
                }
            }
        }

        return null;
    }

    public String getPropertyStatus() {
        return propertyStatus;
    }

    public Date getListingDate() {
        return listingDate;
    }

    /**
     * Locale.US keeps a dot as the decimal mark whatever the device locale, so 1.5 and -2.25 give
     * "1.50000,-2.25000".
     */
    public void updateCoordinateString(Coordinate c) {
        this.coordinateString = String.format(Locale.US, "%.5f,%.5f", c.getLatitude(), c.getLongitude());
    }

    public String getCoordinateString() {
        return coordinateString;
    }

    /**
     * Picks a size key for the requested width and builds the link for image number whichImage,
     * counted from zero; with supports2x the size is rounded up to the next larger image,
     * otherwise down.
     */
    public String getImageUrlForSize(int width, int height, int whichImage, boolean supports2x) {
        String imageSizeKey;
        if (supports2x) {
            imageSizeKey = getSizeKeyFor(width, height);
        } else {
            imageSizeKey = getSizeKey(width, height);
        }
        return buildImageUrl(imageSizeKey, whichImage);
    }

    // largest size not wider than the given width
    protected String getSizeKey(int width, int height) {
        int i;
        // Walks from the largest width down and stops at the first one that fits; width 500 stops
        // at 480 and gives "m". Index 0 is never tested, so any width under 266 falls through to
        // "s".
        for (i = imageSizes.length - 1; i > 0; i--) {
            if (imageSizes[i] <= width) {
                break;
            }
        }

        return imageSizeKeys[i];
    }

    // smallest size at least as wide as the given width
    protected String getSizeKeyFor(int width, int height) {
        int i;
        // Walks from the smallest width up; width 500 first meets 960 and gives "m2x". The last
        // index is never tested, so any width over 1024 gives "l2x".
        for (i = 0; i < imageSizes.length - 1; i++) {
            if (imageSizes[i] >= width) {
                break;
            }
        }

        return imageSizeKeys[i];
    }

    /**
     * Rebuilds an image link from the listing's own fields instead of using imageUrl as it is.
     * Returns null when there is no image URL or it contains "no-photo-available", and the stored
     * imageUrl when the property UID is missing, whichImage is out of range or no base URL can be
     * found.
     */
    public String buildImageUrl(String sizeKey, int whichImage) {
        String newImageUrl = null;
        if (imageUrl != null && !imageUrl.contains("no-photo-available")) {
            // whichImage counts from zero, so it must be below imageCount; image numbers in the
            // file name count from one.
            if (propertyUid != null && whichImage < imageCount) {
                String imageBaseUrl = null;
                String query = "";
                try {
                    URL url = new URL(imageUrl);
                    // Listing-image hosts need the customer short code in the path; other hosts
                    // use only their scheme and host as the base.
                    if (imageUrl.contains("/listing/image/")) {
                        // The listing's own short code wins and the brand-wide config value is the
                        // fallback.
                        String shortCode = (this.shortCode == null) ? BrandConfig.getInstance().getString("mraCustomerShortCode") : this.shortCode;
                        imageBaseUrl = String.format("%s://%s/listing/image/%s/", url.getProtocol(), url.getHost(), shortCode);
                    } else {
                        imageBaseUrl = String.format("%s://%s/", url.getProtocol(), url.getHost());
                    }
                    query = url.getQuery();
                } catch (MalformedURLException me) {}

                // Left null only when imageUrl does not parse as a URL, in which case the
                // configured base URL is used.
                if (imageBaseUrl == null) {
                    imageBaseUrl = BrandConfig.getInstance().getString("mraPropertyImageBaseUrl");
                }

                if (imageBaseUrl != null && imageBaseUrl.length() > 0) {

                    StringBuilder sb = new StringBuilder(imageBaseUrl);
                    if (!imageBaseUrl.endsWith("/")) {
                        sb.append('/');
                    }

                    sb.append(mlsId).append('/').append(sizeKey).append('/');
                    // The folder is the UID minus its last three characters, or the whole UID when
                    // it has three or fewer.
                    int length = propertyUid.length();
                    if (length > 3) {
                        length -= 3;
                    }
                    sb.append(propertyUid.substring(0, length)).append('/');

                    // With mlsId 7, size key "m", UID "123456" and image 0, the path after the
                    // base is "7/m/123/123456-1.jpg".
                    sb.append(propertyUid).append('-').append(whichImage + 1).append(".jpg");
                    // Any query string on the original image URL is carried over to the built
                    // link.
                    if (!TextUtils.isEmpty(query)) {
                        sb.append("?").append(query);
                    }
                    newImageUrl = sb.toString();
                } else {
                    // Without any base URL the stored image link is returned as it is.
                    newImageUrl = imageUrl;
                }
            } else {
                newImageUrl = imageUrl;
            }
        }

        return newImageUrl;
    }

    public int getImageCount() {
        return imageCount;
    }

    /**
     * Builds one link per image through buildImageUrl, so entries may be null or repeat imageUrl
     * in the cases that method describes.
     */
    public List<String> getImageUrls(String sizeKey) {
        ArrayList<String> imageUrls = new ArrayList<>();
        for (int i = 0; i < getImageCount(); i++) {
            String imageUrl = buildImageUrl(sizeKey, i);
            imageUrls.add(imageUrl);
        }

        // A listing with no images still yields one empty entry, so callers can read the first
        // element.
        if (imageUrls.size() == 0) imageUrls.add("");

        return imageUrls;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public String getPropertyUid() {
        return propertyUid;
    }

    public String getAlternateUid() {
        return alternateUid;
    }

    /**
     * Adds the agent's username to the property link when an agent is logged in, unless the link
     * already carries one; with no property URL it returns "".
     */
    public String getPropertyUrlForAgent() {
        if (this.propertyUrl == null) {
            return "";
        } else {
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            String username = "";
            // The username comes from the credential store first, then the "username" preference,
            // then "mraAgentId".
            if (prefs.getBoolean("agentLoggedIn", false)) {
                username = MlsCredentialStore.getUsername();
                if (TextUtils.isEmpty(username)) {
                    username = prefs.getString("username", "");
                }
                if (TextUtils.isEmpty(username)) {
                    username = prefs.getString("mraAgentId", "");
                }
            }
            String url = this.propertyUrl;
            // The username is added only once, joined with "&" when the link already has a query
            // and with "?" otherwise.
            if (!TextUtils.isEmpty(username) && !url.contains("agentusername=")) {
                if (url.contains("?")) {
                    url = url + "&agentusername=";
                } else {
                    url = url + "?agentusername=";
                }

                // The username is URL-encoded as UTF-8 so spaces and symbols do not break the
                // query string.
                try {
                    url = url + URLEncoder.encode(username, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The edit-support and chat flags are added only together with the username, after
                // it.
                if (BrandConfig.getInstance().getBoolean("mraHasEditSupport")) {
                    url = url + "&editsupport=1";
                }
                if (BrandConfig.getInstance().getBoolean("mraEnableChat")) {
                    url = url + "&chat=2";
                }

            }

            return url;
        }
    }

    public String getDetailsJsonUrl() {
        return detailsJsonUrl;
    }

    public String getRequestShowingUrl() {
        return requestShowingUrl;

    }

    public String getEmailFriendUrl() {
        return emailFriendUrl;
    }

    public String getMls() {
        return mls;
    }

    public boolean isNewListing() {
        return newListing;
    }

    public double getPropertyTax() {
        return propertyTax;
    }

    public double getAssociationDues() {
        return associationDues;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getSoldDate() {
        return soldDate;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * An agent ID of "0" is reported as "".
     */
    public String getListingAgentId() {
        return "0".equals(listingAgentId) ? "" : listingAgentId;
    }

    /**
     * Null is turned into "" for display; toString reads the raw field.
     */
    public String getBroker() {
        return (this.broker == null) ? "" : this.broker;
    }

    public boolean isFeatured() {
        return featured;
    }

    public Date getDate() {
        return this.date;
    }

    public int getId18() {
        return id18;
    }

    /**
     * Shortcut for findColor with the background color type.
     */
    public int getBackgroundColor(boolean withInactiveColor) {
        return findColor(ColorType.BACKGROUND, withInactiveColor);
    }

    /**
     * Returns a packed color from the theme list, or 0 when there is no theme list. Inactive
     * styling, cluster agreement, status themes, the status itself and the "Default" theme are
     * tried in that order, the first non-zero color winning.
     */
    public int findColor(ColorType colorType, boolean preferInactiveColor) {
        int color = 0;

        ThemeList themeList = BrandConfig.getInstance().getThemeList("mraPropertyThemeList");
        if (themeList != null) {
            // For a single listing, preferring the inactive color skips every status check; a
            // missing "Inactive MLS" theme falls back to a fixed color constant.
            if (preferInactiveColor && !isCluster()) {
                color = themeList.getColor("Inactive MLS", colorType);
                if (color == 0) {
                    return 0xffa7a7a7;
                }
                return color;
            }

            // Clusters need a non-zero default color to use the member rule below; otherwise they
            // go through the checks that follow like a single listing.
            int defaultColor = themeList.getColor("Default", colorType);

            // Members' colors are compared to the first non-zero one, so colors A and A give A
            // while A and B give the default; a member returning 0 is skipped as the first color.
            if (isCluster() && defaultColor != 0) {
                int firstColor = 0;
                for (HomeAnnotation a : clusteredAnnotations) {
                    if (firstColor == 0) {
                        firstColor = a.findColor(colorType, preferInactiveColor);
                    } else {
                        if (firstColor != a.findColor(colorType, preferInactiveColor)) {
                            return defaultColor;
                        }
                    }
                }

                // Returns 0 when every member's color was 0.
                return firstColor;
            }

            // status themes: open house, new, reduced, featured, foreclosed, rental
            if (isActive() || isContingent()) {
                color = themeList.getColor("Open House", colorType);
                if (color != 0 && hasOpenHouse()) {
                    return color;
                }

                if (isActive()) {
                    color = themeList.getColor("New", colorType);
                    if (color != 0 && newListing) {
                        return color;
                    }
                    color = themeList.getColor("Reduced", colorType);
                    if (color != 0 && isPriceReduced()) {
                        return color;
                    }
                    color = themeList.getColor("Featured", colorType);
                    if (color != 0 && isFeatured()) {
                        return color;
                    }
                    color = themeList.getColor("Foreclosed", colorType);
                    if (color != 0 && isForeclosed()) {
                        return color;
                    }

                    // The rental check here uses the property type's name, while findThemeLabel
                    // uses its value.
                    if (propertyType != null) {
                        String ptype = propertyType.getName();
                        if (ptype != null && PropertyType.fromString(ptype) == PropertyType.RENTAL) {
                            color = themeList.getColor(ptype, colorType);
                            if (color != 0) {
                                return color;
                            }
                        }
                    }
                }
            }

            // A theme named after the raw status, such as a sold status, is tried before the
            // default.
            if (propertyStatus != null) {
                color = themeList.getColor(propertyStatus, colorType);
                if (color != 0) {
                    return color;
                }
            }

            color = themeList.getColor("Default", colorType);
            if (color != 0) {
                return color;
            }
        }

        // Returns 0 when no theme gave a color.
        return color;
    }

    public int getColor(ColorType colorType) {
        return findColor(colorType, false);
    }

    /**
     * Counts both the active and the rental statuses as active; without the status option list a
     * listing is never active.
     */
    public boolean isActive() {
        OptionList propertyStatusList = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        return (propertyStatusList != null && (hasStatus(propertyStatusList, PropertyStatus.ACTIVE) || hasStatus(propertyStatusList, PropertyStatus.RENTAL)));
    }

    /**
     * A null option list makes hasStatus return false, so the listing is then not contingent.
     */
    public boolean isContingent() {
        return hasStatus(BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList"), PropertyStatus.CONTINGENT);
    }

    public String getForeclosureStatus() {
        return foreclosureStatus;
    }

    public void setFavorite(boolean fav) {
        this.favorite = fav;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here; unlike the JSON
     * path, no copy is made.
     */
    public void setOpenHouseDates(ArrayList<String> openHouseDates) {
        this.openHouseDates = openHouseDates;
    }

    public void setBrokerOpenHouseDates(ArrayList<String> brokerOpenHouseDates) {
        this.brokerOpenHouseDates = brokerOpenHouseDates;
    }

    public void setCoordinate(Coordinate c) {
        this.coordinate = c;
    }

    /**
     * A field absent from the listing reads as false; use hasCheckbox to tell absent from false.
     */
    public boolean getCheckbox(String field) {
        Boolean b = checkboxValues.get(field);
        return (b == null) ? false : b.booleanValue();
    }

    public boolean hasCheckbox(String field) {
        return checkboxValues.containsKey(field);
    }

    public Date getDateValue(String field) {
        return dateValues.get(field);
    }

    public boolean hasDateValue(String field) {
        return dateValues.containsKey(field);
    }

    /**
     * Callers check hasRangeValue first, because the stored Double is unboxed to a primitive.
     */
    public double getRangeValue(String field) {
        return rangeValues.get(field);
    }

    public boolean hasRangeValue(String field) {
        return rangeValues.containsKey(field);
    }

    /**
     * Returns null for an absent field; hasOptionValue tells the cases apart.
     */
    public List<String> getOptionValue(String field) {
        return optionListValues.get(field);
    }

    public boolean hasOptionValue(String field) {
        return optionListValues.containsKey(field);
    }

    /**
     * A listing equal to this one, including one with the same property URL, is not linked to
     * itself.
     */
    public void addLinkedAnnotation(HomeAnnotation annotation) {
        if (!this.equals(annotation)) {
            linkedAnnotations.add(annotation);
            Iterator iterator = linkedAnnotations.iterator();
            while (iterator.hasNext()) {
                HomeAnnotation a = (HomeAnnotation) iterator.next();
                if (a != null && !linkedAnnotations.contains(a)) {
                    linkedAnnotations.add(a);
                }
            }
        }
    }

    public void addClusteredAnnotation(HomeAnnotation annotation) {
        clusteredAnnotations.add(annotation);
    }

    /**
     * Needs both the cluster property type and more than one member; a cluster type with zero or
     * one member acts as a single listing.
     */
    public boolean isCluster() {
        return PropertyType.GENERIC_CLUSTER.equalsOptionItem(propertyType) && clusteredAnnotations != null && clusteredAnnotations.size() > 1;
    }

    public List<HomeAnnotation> getClusteredAnnotations() {
        return clusteredAnnotations;
    }

    /**
     * Returns a new list copy, so callers cannot change the linked set through it, and its order
     * follows the HashSet.
     */
    public List<HomeAnnotation> getLinkedAnnotations() {
        return new ArrayList<>(linkedAnnotations);
    }

    /**
     * True when either the public or the broker open-house list has any entry.
     */
    public boolean hasOpenHouse() {
        return (getOpenHouseDates().size() > 0 || getBrokerOpenHouseDates().size() > 0);
    }

    public ArrayList<String> getOpenHouseDates() {
        return openHouseDates;
    }

    public ArrayList<String> getBrokerOpenHouseDates() {
        return brokerOpenHouseDates;
    }

    /**
     * Clusters give a count such as "3 properties found"; a single listing joins its parts with "
     * | ", as in "3 bed | 2.5 bath | 1,800 sf".
     */
    public String getSummary() {
        String summary = "";
        if (isCluster() && clusteredAnnotations.size() > 0) {
            summary = String.format("%s properties found", clusteredAnnotations.size());
        } else {
            // A listing with zero bedrooms leaves the bedroom part out.
            summary += (getBedrooms() == 0 ? "" : getBedrooms() + " bed | ");
            summary += (getBathroomsText().equals("") ? "" : getBathroomsText() + " bath | ");
            summary += (getSquareFootageText().equals("") ? "" : getSquareFootageText() + " sf");
        }

        return summary;
    }

    public int getClusterSize() {
        return clusteredAnnotations.size();
    }


    public String getSecondaryText() {
        return secondaryText;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    /**
     * Short price for map markers; clusters get "". The config flag chooses truncation or
     * rounding, and the rounding thresholds sit just below each step, so 999,500 gives "1.00m" and
     * not "1000k".
     */
    public String getPriceLabel() {
        if (isCluster()) {
            return "";
        }

        // Truncating mode never rounds up: 1,234,567 gives floor(123.4567) = 123, then 1.23, shown
        // as "1.23m".
        if (BrandConfig.getInstance().getBoolean("mraMapMarkerRoundDownPrice")) {
            // At 100 million and above only whole millions are shown, such as "150m".
            if (price >= 100000000) {
                return (int) Math.floor(this.price / 1000000f) + "m";
            }

            // From 10 to 100 million one truncated decimal is kept, so 12,345,678 gives "12.3m".
            if (price >= 10000000) {
                DecimalFormat df = new DecimalFormat("#.#");
                df.setRoundingMode(RoundingMode.DOWN);
                return df.format(Math.floor(this.price / 1000f) / 1000) + "m";
            }

            if (price >= 1000000) {
                DecimalFormat df = new DecimalFormat("#.00");
                return df.format(Math.floor(this.price / 10000f) / 100) + "m";
            }

            // From 10,000 whole thousands are shown, so 12,345 gives "12k".
            if (price >= 10000) {
                return (int) Math.floor(this.price / 1000f) + "k";
            }

            // From 1,000 one truncated decimal is kept, so 1,299 gives "1.2k".
            if (price >= 1000) {
                DecimalFormat df = new DecimalFormat("#.0");
                return df.format(Math.floor(this.price / 100f) / 10) + "k";
            }
        } else {
            // Rounding mode: 99,950,000 and above rounds to whole millions.
            if (price >= 99950000) {
                return Math.round(this.price / 1000000f) + "m";
            }

            // 9,996,000 gives 9996 / 1000 = 9.996, which the one-decimal format prints as "10m".
            if (price >= 9995000) {
                DecimalFormat df = new DecimalFormat("#.#");
                return df.format(Math.round(this.price / 1000f) / 1000f) + "m";
            }

            // Two decimals are always shown here, so 1,234,567 gives round(123.46) = 123, then
            // "1.23m".
            if (price >= 999500) {
                DecimalFormat df = new DecimalFormat("#.00");
                return df.format(Math.round(this.price / 10000f) / 100f) + "m";
            }

            // Starting at 9,950 makes 9,950 round to "10k" and not "10.0k".
            if (price >= 9950) {
                return Math.round(this.price / 1000f) + "k";
            }

            // 1,250 gives round(12.5) = 13, then 1.3, shown as "1.3k".
            if (price >= 1000) {
                DecimalFormat df = new DecimalFormat("#.0");
                return df.format(Math.round(this.price / 100f) / 10f) + "k";
            }
        }

        // Prices under 1,000 are shown in full.
        return String.valueOf(this.price);
    }

    /**
     * Uses the rental subject for rental types and the general subject otherwise, with the address
     * filled in; a missing rental subject gives "" and does not fall back to the general one.
     */
    public String getShareEmailSubject() {
        BrandConfig config = BrandConfig.getInstance();
        String s = null;
        // The rental check uses the property type's name.
        if (propertyType != null && PropertyType.fromString(propertyType.getName()) == PropertyType.RENTAL) {
            s = config.getString("mraShareRentalEmailSubject");
            return fillAddressPlaceholder(s);
        }

        s = config.getString("mraShareEmailSubject");
        return fillAddressPlaceholder(s);
    }

    /**
     * Builds an HTML mail body from config texts in a fixed order: body, property info, link text
     * and details link, agent opt-out text, and app link text. Property info is added only when
     * hasPullData is true and the config does not omit it.
     */
    public String buildShareEmailBody(boolean hasPullData) {
        BrandConfig config = BrandConfig.getInstance();
        String emailBody = null;
        StringBuilder sb = new StringBuilder();
        String mraShareEmailLinkText = null;
        String propertyInfo = null;

        // Rental texts are tried first; each one that stays null falls back to its general config
        // key below.
        if (propertyType != null && PropertyType.fromString(propertyType.getName()) == PropertyType.RENTAL) {
            emailBody = config.getString("mraShareRentalEmailBody");
            mraShareEmailLinkText = config.getString("mraShareRentalEmailLinkText");
        }

        if (emailBody == null) {
            emailBody = config.getString("mraShareEmailBody");
        }

        if (mraShareEmailLinkText == null) {
            mraShareEmailLinkText = config.getString("mraShareEmailLinkText");
        }

        // A configured info template is filled through fillTemplate; without one a fixed price,
        // bedroom and bath block is used.
        if (!config.getBoolean("mraShareEmailOmitPropertyInfo") && hasPullData) {
            String mraShareEmailInfoBody = config.getString("mraShareEmailInfoBody");
            if (!TextUtils.isEmpty(mraShareEmailInfoBody)) {
                propertyInfo = fillTemplate(mraShareEmailInfoBody);
            } else {
                propertyInfo = String.format("%s" +
                                "<br />BR: %s" +
                                "<br />BA: %s" +
                                "<br />",
                        getPriceText(), bedrooms, getBathroomsText());
            }
        }

        sb.append("<html><body>");
        if (emailBody != null) {
            sb.append(emailBody).append("<br />");
        }

        if (propertyInfo != null) {
            sb.append(propertyInfo).append("<br />");
        }

        // The link section needs the email-friend URL; without it the link text is left out as
        // well.
        String detailsUrl = getEmailFriendUrl();
        SharedPreferences preferences = BaseApplication.getSharedPreferences();
        if (detailsUrl != null) {
            if (mraShareEmailLinkText != null) {
                sb.append(mraShareEmailLinkText).append("<br />");
            }

            sb.append(detailsUrl);
        }

        // The opt-out text is followed at once by the saved username, or nothing when none is
        // stored.
        if (config.getBoolean("mraOptOutAgentEmails")) {
            sb.append("<br />").append(config.getString("mraOptOutAgentEmailBody")).append(preferences.getString("username", ""));
        }

        String mraShareEmailAppLinkText = config.getString("mraShareEmailAppLinkText");
        if (!TextUtils.isEmpty(mraShareEmailAppLinkText)) {
            sb.append("<br />").append(mraShareEmailAppLinkText);
        }

        sb.append("</body></html>");

        return sb.toString();
    }

    public String buildInterestMessage() {
        String addressPart = addressHidden ? "" : " at " + address;
        String cityPart = city == null ? "" : city;
        String statePart = state == null ? "" : ", " + state;
        String zipcodePart = zipCode == null ? "" : ", " + zipCode;
        String mlsNumber = "";

        // The extra "ShortMlsNumber" field, when present, wins over the mls field, and only its
        // first value is used.
        if (hasOptionValue("ShortMlsNumber")) {
            mlsNumber = getOptionValue("ShortMlsNumber").get(0);
        } else if (mls != null) {
            mlsNumber = mls;
        }
        return String.format(Locale.getDefault(), "I am interested in MLS# %s%s in %s%s%s.",
                mlsNumber,
                addressPart,
                cityPart, statePart, zipcodePart);
    }

    /**
     * Leaves the current property type unchanged when the "mraPropertyTypeList" option list is not
     * loaded.
     */
    public void setPropertyTypeId(int type) {
        OptionList propertyTypeList = BrandConfig.getInstance().getOptionList("mraPropertyTypeList");
        if (propertyTypeList != null) {
            propertyType = propertyTypeList.findByNumber(type);
        }
    }

    public OptionItem getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(OptionItem propertyType) {
        this.propertyType = propertyType;
    }

    /**
     * Built once and then reused, combining fixed short JSON keys with the "listingJsonName" keys
     * of the configured search fields; later config changes do not reach the cached map.
     */
    public static Map<String, String> getJsonFieldMap() {
        if (jsonFieldMap == null) {
            jsonFieldMap = new HashMap<>();
            jsonFieldMap.put("mlsId", PropertyField.MLS_ID.getName());
            jsonFieldMap.put("mls", PropertyField.MLS.getName());
            jsonFieldMap.put("a", PropertyField.ADDRESS.getName());
            jsonFieldMap.put("ah", PropertyField.ADDRESS_HIDDEN.getName());
            jsonFieldMap.put("c", PropertyField.CITY.getName());
            jsonFieldMap.put("s", PropertyField.STATE.getName());
            jsonFieldMap.put("z", PropertyField.ZIPCODE.getName());
            jsonFieldMap.put("b", PropertyField.BROKER.getName());
            jsonFieldMap.put("aid", PropertyField.LISTING_AGENT_ID.getName());
            jsonFieldMap.put("lt", PropertyField.LATITUDE.getName());
            jsonFieldMap.put("ln", PropertyField.LONGITUDE.getName());
            jsonFieldMap.put("f", PropertyField.FEATURED.getName());
            jsonFieldMap.put("fc", PropertyField.FORECLOSURE_STATUS.getName());
            jsonFieldMap.put("fo", PropertyField.FORECLOSED.getName());
            jsonFieldMap.put("so", PropertyField.SOLD_DATE.getName());
            jsonFieldMap.put("n", PropertyField.NEW_LISTING.getName());
            jsonFieldMap.put("d", PropertyField.DATE.getName());
            jsonFieldMap.put("i", PropertyField.IMAGE_URL.getName());
            jsonFieldMap.put("iu", PropertyField.PROPERTY_UID.getName());
            jsonFieldMap.put("au", PropertyField.ALTERNATE_UID.getName());
            jsonFieldMap.put("ic", PropertyField.IMAGE_COUNT.getName());
            jsonFieldMap.put("iw", PropertyField.IMAGE_WIDTH.getName());
            jsonFieldMap.put("ih", PropertyField.IMAGE_HEIGHT.getName());
            jsonFieldMap.put("u", PropertyField.PROPERTY_URL.getName());
            jsonFieldMap.put("su", PropertyField.REQUEST_SHOWING_URL.getName());
            jsonFieldMap.put("eu", PropertyField.EMAIL_FRIEND_URL.getName());
            jsonFieldMap.put("id", PropertyField.ID18.getName());
            jsonFieldMap.put("fv", PropertyField.FAVORITE.getName());
            jsonFieldMap.put("hid", PropertyField.HIDDEN_LISTING.getName());
            jsonFieldMap.put("oh", PropertyField.OPEN_HOUSE_DATES.getName());
            jsonFieldMap.put("boh", PropertyField.BROKER_OPEN_HOUSE_DATES.getName());
            jsonFieldMap.put("co", PropertyField.CONTINGENCY.getName());
            jsonFieldMap.put("promco", PropertyField.PROMINENT_COURTESY_OF.getName());

            jsonFieldMap.put("ldp", PropertyField.DETAILS_JSON_URL.getName());

            jsonFieldMap.put("ptyr", PropertyField.PROPERTY_TAX.getName());
            jsonFieldMap.put("mthdue", PropertyField.ASSOCIATION_DUES.getName());
            jsonFieldMap.put("avalpur", PropertyField.AVAILABLE_FOR_PURCHASE.getName());

            jsonFieldMap.put("br", PropertyField.BEDROOMS.getName());
            jsonFieldMap.put("ba", PropertyField.BATHROOMS.getName());
            jsonFieldMap.put("fsf", PropertyField.SQR_FOOTAGE.getName());
            jsonFieldMap.put("ld", PropertyField.LISTING_DATE.getName());
            jsonFieldMap.put("lp", PropertyField.PRICE.getName());
            jsonFieldMap.put("pt", PropertyField.PROPERTY_TYPE.getName());
            jsonFieldMap.put("st", PropertyField.PROPERTY_STATUS.getName());
            jsonFieldMap.put("yb", PropertyField.YEAR_BUILT.getName());
            jsonFieldMap.put("ac", PropertyField.ACRES.getName());

            // Config entries are added after the fixed keys, so one that uses the same JSON key
            // replaces the built-in mapping.
            ArrayList<Bundle> searchFieldList = BrandConfig.getInstance().getParcelableList("mraSearchFieldList");
            if (searchFieldList != null) {
                for (Bundle bundle : searchFieldList) {
                    String fieldName = bundle.getString("fieldName");
                    String jsonName = bundle.getString("listingJsonName");
                    if (fieldName != null && jsonName != null) {
                        // An entry needs both a field name and a JSON key; entries missing either
                        // are skipped.
                        jsonFieldMap.put(jsonName, fieldName);
                    }
                }
            }
        }

        return jsonFieldMap;
    }

    /**
     * Converts a raw JSON value to the field's type through JsonValues and stores it; fieldName
     * matters only for EXTRA_FIELD, where it names the config search field.
     */
    public void setField(PropertyField field, String fieldName, Object value) {
        switch (field) {
            case ADDRESS:
                // String fields go through toNonEmptyString and may end up null.
                address = JsonValues.toNonEmptyString(value);
                break;

            case ADDRESS_HIDDEN:
                addressHidden = JsonValues.toBoolean(value);
                break;

            case CITY:
                city = JsonValues.toNonEmptyString(value);
                break;

            case STATE:
                state = JsonValues.toNonEmptyString(value);
                break;

            case ZIPCODE:
                zipCode = JsonValues.toNonEmptyString(value);
                break;

            case MLS:
                mls = JsonValues.toNonEmptyString(value);
                break;

            case PROPERTY_URL:
                propertyUrl = JsonValues.toNonEmptyString(value);
                break;

            case DETAILS_JSON_URL:
                detailsJsonUrl = JsonValues.toNonEmptyString(value);
                break;

            case REQUEST_SHOWING_URL:
                requestShowingUrl = JsonValues.toNonEmptyString(value);
                break;

            case EMAIL_FRIEND_URL:
                emailFriendUrl = JsonValues.toNonEmptyString(value);
                break;

            case CONTINGENCY:
                contingency = JsonValues.toBoolean(value);
                break;

            case PROMINENT_COURTESY_OF:
                prominentCourtesyOf = JsonValues.toBoolean(value);
                break;

            case PROPERTY_TAX:
                propertyTax = JsonValues.toDouble(value);
                break;

            case ASSOCIATION_DUES:
                associationDues = JsonValues.toDouble(value);
                break;

            case LISTING_AGENT_ID:
                listingAgentId = JsonValues.toNonEmptyString(value);
                break;

            case BROKER:
                broker = JsonValues.toNonEmptyString(value);
                break;

            case PROPERTY_STATUS:
                propertyStatus = JsonValues.toNonEmptyString(value);
                break;

            case FORECLOSURE_STATUS:
                foreclosureStatus = JsonValues.toNonEmptyString(value);
                break;

            case MLS_ID:
                mlsId = JsonValues.toInt(value);
                break;

            case ID18:
                id18 = JsonValues.toInt(value);
                break;

            case PROPERTY_UID:
                propertyUid = JsonValues.toNonEmptyString(value);
                break;

            case ALTERNATE_UID:
                alternateUid = JsonValues.toNonEmptyString(value);
                break;

            case IMAGE_URL:
                imageUrl = JsonValues.toNonEmptyString(value);
                break;

            case IMAGE_COUNT:
                imageCount = JsonValues.toInt(value);
                break;

            case IMAGE_WIDTH:
                imageWidth = JsonValues.toInt(value);
                break;

            case IMAGE_HEIGHT:
                imageHeight = JsonValues.toInt(value);
                break;

            case SQR_FOOTAGE:
                squareFootage = JsonValues.toInt(value);
                break;

            case YEAR_BUILT:
                yearBuilt = JsonValues.toInt(value);
                break;

            case PRICE:
                price = JsonValues.toInt(value);
                break;

            case BEDROOMS:
                bedrooms = JsonValues.toInt(value);
                break;

            // The JSON carries a type number, which is resolved to an option item through the
            // config list.
            case PROPERTY_TYPE:
                setPropertyTypeId(JsonValues.toInt(value));
                break;

            // Lot size and acres fill the same field, so whichever key comes last in the JSON
            // wins.
            case LOT_SIZE:
            case ACRES:
                acres = JsonValues.toDouble(value);
                break;

            case BATHROOMS:
                bathrooms = JsonValues.toDouble(value);
                break;

            // The listing date is filled from this date only when no listing date is set yet; a
            // later "ld" key still replaces it.
            case DATE:
                date = JsonValues.toDate(value);
                if (listingDate == null) {
                    listingDate = date;
                }
                break;

            case LISTING_DATE:
                listingDate = JsonValues.toDate(value);
                break;

            case SOLD_DATE:
                soldDate = JsonValues.toNonEmptyString(value);
                break;

            case NEW_LISTING:
                newListing = JsonValues.toBoolean(value);
                break;

            case FAVORITE:
                favorite = JsonValues.toBoolean(value);
                break;

            case AVAILABLE_FOR_PURCHASE:
                availableForPurchase = JsonValues.toBoolean(value);
                break;

            case HIDDEN_LISTING:
                hiddenListing = JsonValues.toBoolean(value);
                break;

            case FEATURED:
                featured = JsonValues.toBoolean(value);
                break;

            // The field's configured type decides which of the four extra-value maps gets the
            // value.
            case EXTRA_FIELD:
                BrandConfig config = BrandConfig.getInstance();

                SearchFieldType fieldType = config.getSearchFieldType(fieldName);
                switch (fieldType) {
                    case DATE:
                        Date date = JsonValues.toDate(value);
                        // Values that do not parse to a date are not stored, so hasDateValue stays
                        // false for them.
                        if (date != null) {
                            dateValues.put(fieldName, date);
                        }
                        break;

                    // All three range kinds share one map of doubles.
                    case MIN_RANGE:
                    case MAX_RANGE:
                    case MIN_MAX_RANGE:
                        rangeValues.put(fieldName, JsonValues.toDouble(value));
                        break;

                    case CHECKBOX:
                        checkboxValues.put(fieldName, JsonValues.toBoolean(value));
                        break;

                    // An empty value stores nothing; otherwise the text is split on the configured
                    // separator or kept as one entry.
                    case OPTION_LIST:
                        String str = JsonValues.toNonEmptyString(value);
                        if (str != null) {
                            List<String> values;
                            String separator = null;
                            // The separator comes from the field's config bundle, not from the
                            // value.
                            Bundle searchFieldBundle = config.getSearchFieldBundle(fieldName);
                            if (searchFieldBundle != null) {
                                separator = searchFieldBundle.getString("fieldSeparator");
                            }
                            if (separator != null) {
                                // The separator is used as a regular expression and trailing
                                // whitespace is absorbed, so with "," the text "A, B,C" becomes
                                // "A", "B" and "C"; the resulting list is fixed-size.
                                values = Arrays.asList(str.split(separator + "\\s*"));
                            } else {
                                values = new ArrayList<>(1);
                                values.add(str);
                            }
                            optionListValues.put(fieldName, values);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Debug text built from short tags, many of which reuse the JSON keys, leaving out null
     * strings.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("c-").append(coordinate.toString());
        if (propertyUrl != null) {
            sb.append("; u-").append(propertyUrl);
        }
        if (requestShowingUrl != null) {
            sb.append("; su-").append(requestShowingUrl);
        }
        if (emailFriendUrl != null) {
            sb.append("; eu-").append(emailFriendUrl);
        }
        if (address != null) {
            sb.append("; a-").append(address);
        }
        if (city != null) {
            sb.append("; c-").append(city);
        }
        if (state != null) {
            sb.append("; s-").append(state);
        }
        if (zipCode != null) {
            sb.append("; z-").append(zipCode);
        }
        if (mls != null) {
            sb.append("; mls-").append(mls);
        }
        sb.append("; lp-").append(price);
        if (imageUrl != null) {
            sb.append("; i-").append(imageUrl);
        }
        sb.append("; br-").append(bedrooms);
        sb.append("; ba-").append(bathrooms);
        sb.append("; fsf-").append(squareFootage);
        sb.append("; yb-").append(yearBuilt);
        if (statusText != null){
            sb.append("; sty-").append(statusText);
        }
        if (listingAgentId != null) {
            sb.append("; aid-").append(listingAgentId);
        }
        if (broker != null) {
            sb.append("; b-").append(broker);
        }

        sb.append("; ftrd-").append(featured ? "true" : "false");
        sb.append("; new-").append(newListing ? "true" : "false");
        sb.append("; fav-").append(favorite ? "true" : "false");

        if (foreclosureStatus != null) {
            sb.append("; fcst-").append(foreclosureStatus);
        }
        if (propertyStatus != null) {
            sb.append("; st-").append(propertyStatus);
        }
        if (soldDate != null) {
            sb.append("; sodt-").append(soldDate);
        }
        if (date != null) {
            sb.append("; d-").append(date);
        }
        sb.append("; id-").append(id18);
        return sb.toString();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one method must
     * be made to the other, or every later field is read from the wrong place.
     */
    public HomeAnnotation(Parcel in) {
        propertyUrl = in.readString();
        detailsJsonUrl = in.readString();
        requestShowingUrl = in.readString();
        emailFriendUrl = in.readString();
        address = in.readString();
        city = in.readString();
        state = in.readString();
        zipCode = in.readString();
        mls = in.readString();
        imageUrl = in.readString();
        propertyUid = in.readString();
        alternateUid = in.readString();
        statusText = in.readString();
        listingAgentId = in.readString();
        broker = in.readString();
        foreclosureStatus = in.readString();
        propertyStatus = in.readString();
        soldDate = in.readString();

        // The coordinate is built only at the end, from these two doubles, after all other fields
        // have been read.
        Double latitude = in.readDouble();
        Double longitude = in.readDouble();
        coordinateString = in.readString();
        bathrooms = in.readDouble();

        acres = in.readDouble();

        Long dateTime = in.readLong();
        Long listingDateTime = in.readLong();

        mlsId = in.readInt();
        price = in.readInt();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        imageCount = in.readInt();
        bedrooms = in.readInt();
        squareFootage = in.readInt();
        yearBuilt = in.readInt();
        id18 = in.readInt();
        // The type number is resolved through the config list, so the type comes back null when
        // that list is not loaded or number 0 was written for a missing type.
        setPropertyTypeId(in.readInt());

        featured = in.readByte() == 1;
        newListing = in.readByte() == 1;
        contingency = in.readByte() == 1;
        prominentCourtesyOf = in.readByte() == 1;
        addressHidden = in.readByte() == 1;
        favorite = in.readByte() == 1;
        hiddenListing = in.readByte() == 1;
        propertyTax = in.readDouble();
        associationDues = in.readDouble();
        availableForPurchase = in.readByte() == 1;

        // Clustered and linked annotations are not in the Parcel, so a rebuilt listing starts with
        // empty lists and isCluster is false.
        openHouseDates = new ArrayList<>();
        in.readStringList(openHouseDates);

        brokerOpenHouseDates = new ArrayList<>();
        in.readStringList(brokerOpenHouseDates);

        shortCode = in.readString();
        secondaryText = in.readString();

        // Each map is read with the class loader of its value type, matching the four writeMap
        // calls.
        checkboxValues = new HashMap<>();
        in.readMap(checkboxValues, Boolean.class.getClassLoader());

        rangeValues = new HashMap<>();
        in.readMap(rangeValues, Double.class.getClassLoader());

        dateValues = new HashMap<>();
        in.readMap(dateValues, Date.class.getClassLoader());

        optionListValues = new HashMap<>();
        in.readMap(optionListValues, String.class.getClassLoader());

        coordinate = new Coordinate(latitude, longitude);
        // writeToParcel stores a missing date as 0
        date = (dateTime == 0) ? null : new Date(dateTime);
        listingDate = (listingDateTime == 0) ? null : new Date(listingDateTime);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order is part of the format read by the Parcel constructor and must match it entry by
     * entry.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(propertyUrl);
        dest.writeString(detailsJsonUrl);
        dest.writeString(requestShowingUrl);
        dest.writeString(emailFriendUrl);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zipCode);
        dest.writeString(mls);
        dest.writeString(imageUrl);
        dest.writeString(propertyUid);
        dest.writeString(alternateUid);
        dest.writeString(statusText);
        dest.writeString(listingAgentId);
        dest.writeString(broker);
        dest.writeString(foreclosureStatus);
        dest.writeString(propertyStatus);
        dest.writeString(soldDate);
        dest.writeDouble(coordinate.getLatitude());
        dest.writeDouble(coordinate.getLongitude());
        dest.writeString(coordinateString);
        dest.writeDouble(bathrooms);
        dest.writeDouble(acres);
        // Dates are written as epoch milliseconds, with 0 standing for null.
        dest.writeLong((date == null) ? 0 : date.getTime());
        dest.writeLong((listingDate == null) ? 0 : listingDate.getTime());

        dest.writeInt(mlsId);
        dest.writeInt(price);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeInt(imageCount);
        dest.writeInt(bedrooms);
        dest.writeInt(squareFootage);
        dest.writeInt(yearBuilt);
        dest.writeInt(id18);
        // The property type is written as its option number, 0 when unset.
        dest.writeInt((propertyType == null) ? 0 : propertyType.getNumber());

        dest.writeByte((byte)(featured ? 1 : 0));
        dest.writeByte((byte)(newListing ? 1 : 0));
        dest.writeByte((byte)(contingency ? 1 : 0));
        dest.writeByte((byte)(prominentCourtesyOf ? 1 : 0));
        dest.writeByte((byte)(addressHidden ? 1 : 0));
        dest.writeByte((byte)(favorite ? 1 : 0));
        dest.writeByte((byte)(hiddenListing ? 1 : 0));
        dest.writeDouble(propertyTax);
        dest.writeDouble(associationDues);
        dest.writeByte((byte)(availableForPurchase ? 1 : 0));

        dest.writeStringList(openHouseDates);
        dest.writeStringList(brokerOpenHouseDates);
        dest.writeString(shortCode);
        dest.writeString(secondaryText);

        // The extra-value maps are written last, after the short code and secondary text.
        dest.writeMap(checkboxValues);
        dest.writeMap(rangeValues);
        dest.writeMap(dateValues);
        dest.writeMap(optionListValues);
    }

    /**
     * Null means buildImageUrl uses the configured customer short code.
     */
    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }
}
