package com.aldevex.config;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * The brand settings: loaded from res/xml/brand.xml at start, then overridden and extended by the
 * search context the server sends (a file of the same format, saved by SearchContextDownloader).
 *
 * <pre>
 * &lt;brand&gt;
 *     &lt;string name="mraBrandName"&gt;HomeSpotter&lt;/string&gt;      (empty text = not set)
 *     &lt;bool name="mraEnableChat"&gt;true&lt;/bool&gt;
 *     &lt;int name="mraMarketNumber"&gt;1&lt;/int&gt;                 (or a resource: @drawable/logo, @layout/menu, @id/button)
 *     &lt;long name=".."&gt;..&lt;/long&gt;   &lt;double name=".."&gt;0.03&lt;/double&gt;
 *     &lt;color name="mortgageCalcPrimaryColor"&gt;#1E88E5&lt;/color&gt; (or @color/name)
 *     &lt;string-array name=".."&gt;&lt;item&gt;..&lt;/item&gt;&lt;/string-array&gt;
 *     &lt;option-list name=".." ordered="false"&gt;&lt;option name=".." value=".." label=".." group=".." .../&gt;&lt;/option-list&gt;
 *     &lt;theme-list name=".."&gt;&lt;theme key=".." label=".." alternateLabel=".." backgroundColor="#.." textColor="#.."/&gt;&lt;/theme-list&gt;
 *     &lt;region name=".." minLatitude=".." minLongitude=".." maxLatitude=".." maxLongitude=".."/&gt;
 *     &lt;bundle name=".."&gt; any of these entries &lt;/bundle&gt;
 *     &lt;bundle-list name=".."&gt;&lt;bundle&gt;..&lt;/bundle&gt;&lt;bundle&gt;..&lt;/bundle&gt;&lt;/bundle-list&gt;
 *     &lt;headers host="localhost"&gt;&lt;header name="X-Name"&gt;value&lt;/header&gt;&lt;/headers&gt;
 * &lt;/brand&gt;
 * </pre>
 */
public class BrandConfig {
    /**
     * One shared instance for the whole app.
     */
    private static final BrandConfig instance = new BrandConfig();

    /**
     * The brand settings alone, kept so each search context is merged over them and not over an
     * earlier search context.
     */
    private Bundle brandValues = new Bundle();
    private Map<String, Map<String, String>> brandHeaders = new LinkedHashMap<>();

    /**
     * What the getters read. Each is replaced whole by a fully built container and never changed
     * afterwards; volatile makes a new one seen by all threads. Before load, both are empty and
     * every key reads as not set.
     */
    private volatile Bundle values = brandValues;
    private volatile Map<String, Map<String, String>> headers = brandHeaders;

    public static BrandConfig getInstance() {
        return instance;
    }

    /**
     * Reads the brand settings.
     * @param xmlResId the brand XML resource (res/xml/brand.xml)
     */
    public void load(Context context, int xmlResId) {
        Resources res = context.getResources();
        // Read into fresh containers so that a read error leaves the current settings untouched.
        Bundle loaded = new Bundle();
        Map<String, Map<String, String>> loadedHeaders = new LinkedHashMap<>();
        XmlResourceParser parser = res.getXml(xmlResId);
        try {
            readDocument(parser, res, context.getPackageName(), loaded, loadedHeaders);
        } catch (XmlPullParserException | IOException e) {
            // Unreadable brand settings stop the app rather than leave it running with part of
            // them.
            throw new IllegalStateException("The brand settings could not be read", e);
        } finally {
            // Closed whether or not the read succeeded.
            parser.close();
        }
        // Swapped in only after the whole document was read.
        brandValues = loaded;
        brandHeaders = loadedHeaders;
        values = loaded;
        headers = loadedHeaders;
    }

    /**
     * Applies a search context on top of the brand settings: its entries override or extend the
     * brand's, and those of a previously applied search context are dropped.
     * @param searchContextId the search context id; its file &lt;id&gt;.xml was saved in the app files
     *            by SearchContextDownloader
     */
    public void loadSearchConfig(Context context, Resources res, String searchContextId) {
        // A copy of the brand settings, not the current values, so entries of a previously applied
        // search context are dropped. An entry of the same name replaces the brand's whole; nested
        // bundles are not merged.
        Bundle merged = new Bundle(brandValues);
        // Headers are likewise replaced per host, not merged header by header.
        Map<String, Map<String, String>> mergedHeaders = new LinkedHashMap<>(brandHeaders);
        // With no id the brand settings alone are applied.
        if (!TextUtils.isEmpty(searchContextId)) {
            try (InputStream in = context.openFileInput(searchContextId + ".xml")) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                readDocument(parser, res, context.getPackageName(), merged, mergedHeaders);
            } catch (XmlPullParserException | IOException e) {
                Timber.e(e, "Search context %s could not be read", searchContextId);
                // Keeps whatever settings are currently applied instead of a partly merged set.
                return;
            }
        }
        values = merged;
        headers = mergedHeaders;
    }

    /* Typed getters; a key that is not set reads as null, false or 0 */

    public boolean hasKey(String key) {
        // An empty <string> is stored as null, so it counts as not set here.
        return values.get(key) != null;
    }

    public String getString(String key) {
        Object value = values.get(key);
        // A value of another type reads as null rather than throwing.
        return (value instanceof String) ? (String) value : null;
    }

    public boolean getBoolean(String key) {
        return getBooleanOrDefault(key, false);
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        Object value = values.get(key);
        return (value instanceof Boolean) ? (Boolean) value : defaultValue;
    }

    public int getInt(String key) {
        Object value = values.get(key);
        // Accepts long and double entries too, truncating them: 2.7 reads as 2. Colors are stored
        // as ints and read here.
        return (value instanceof Number) ? ((Number) value).intValue() : 0;
    }

    public double getDoubleOrDefault(String key, double defaultValue) {
        Object value = values.get(key);
        return (value instanceof Number) ? ((Number) value).doubleValue() : defaultValue;
    }

    public List<String> getStringList(String key) {
        return values.getStringArrayList(key);
    }

    public OptionList getOptionList(String key) {
        Object value = values.get(key);
        return (value instanceof OptionList) ? (OptionList) value : null;
    }

    public ThemeList getThemeList(String key) {
        Object value = values.get(key);
        return (value instanceof ThemeList) ? (ThemeList) value : null;
    }

    public CoordinateRegion getCoordinateRegion(String key) {
        Object value = values.get(key);
        return (value instanceof CoordinateRegion) ? (CoordinateRegion) value : null;
    }

    public Bundle getBundle(String key) {
        Object value = values.get(key);
        return (value instanceof Bundle) ? (Bundle) value : null;
    }

    /**
     * @return the list of Bundles set under the key (a bundle-list), or null
     */
    public ArrayList<Bundle> getParcelableList(String key) {
        return values.getParcelableArrayList(key);
    }

    /* Search fields (mraSearchFieldList) */

    /**
     * @return the entry of mraSearchFieldList whose fieldName is the given name, or null
     */
    public Bundle getSearchFieldBundle(String fieldName) {
        ArrayList<Bundle> fields = getParcelableList("mraSearchFieldList");
        if (fields != null && fieldName != null) {
            for (Bundle field : fields) {
                // Case-insensitive; the first match wins, and an entry without a fieldName never
                // matches.
                if (fieldName.equalsIgnoreCase(field.getString("fieldName"))) {
                    return field;
                }
            }
        }
        return null;
    }

    public SearchFieldType getSearchFieldType(String fieldName) {
        Bundle field = getSearchFieldBundle(fieldName);
        return (field != null) ? SearchFieldType.fromString(field.getString("fieldType")) : SearchFieldType.UNKNOWN;
    }

    /* Named settings */

    public String getBrandName() {
        return getString("mraBrandName");
    }

    public String getAppName() {
        return getString("mraAppName");
    }

    /**
     * @return the package that holds the brand's own classes (SearchService, fragments ... overrides)
     */
    public String getBrandClass() {
        return getString("mraBrandClass");
    }

    /**
     * Listings can be hidden when the brand has a hide-listing service.
     */
    public boolean canHideListing() {
        // An empty mraHideListingUrl counts as absent.
        return hasKey("mraHideListingUrl");
    }

    public boolean shouldHideBranding() {
        return getBoolean("mraHideBranding");
    }

    public boolean shareDirectlyToEmail() {
        return getBoolean("mraShareDirectlyToEmail");
    }

    public boolean shouldIncludeSubjectInShare() {
        return getBoolean("mraShareIncludeSubject");
    }

    /* Request headers */

    /**
     * @return the brand's request headers for the URL: those of the &lt;headers&gt; entry for its host
     */
    public Map<String, String> getHeaders(String url) {
        // Always a new map, empty when nothing matches, so callers may change it.
        Map<String, String> result = new LinkedHashMap<>();
        // Only the host is compared, exactly as written in the host attribute; port and path are
        // ignored.
        String host = (url != null) ? Uri.parse(url).getHost() : null;
        Map<String, String> hostHeaders = (host != null) ? headers.get(host) : null;
        if (hostHeaders != null) {
            result.putAll(hostHeaders);
        }
        return result;
    }

    public Map<String, String> getHeaders(URLConnection connection) {
        return getHeaders(connection.getURL().toString());
    }

    public void applyHeaders(URLConnection connection) {
        for (Map.Entry<String, String> entry : getHeaders(connection).entrySet()) {
            // Must run before the connection connects; a header of the same name already set is
            // replaced.
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /* Theming */

    /**
     * Colors the title and title divider of a shown dialog.
     */
    public void tintDialog(Resources res, Dialog dialog, int color) {
        // Platform ids looked up by name; 0 means the platform has none and that part is left
        // alone. The dialog's views exist only once it is shown.
        int dividerId = res.getIdentifier("titleDivider", "id", "android");
        View divider = (dividerId != 0) ? dialog.findViewById(dividerId) : null;
        if (divider != null) {
            divider.setBackgroundColor(color);
        }
        int titleId = res.getIdentifier("alertTitle", "id", "android");
        View title = (titleId != 0) ? dialog.findViewById(titleId) : null;
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(color);
        }
    }

    /**
     * @return a drawable showing the pressed drawable tinted with pressedColor while pressed, else
     *         the normal drawable tinted with normalColor
     */
    public StateListDrawable createStateDrawable(Context context, int normalResId, int pressedResId, int normalColor, int pressedColor) {
        StateListDrawable states = new StateListDrawable();
        // The pressed state must be added first: the first matching state wins and the empty set
        // matches every state.
        states.addState(new int[] { android.R.attr.state_pressed }, tintedDrawable(context, pressedResId, pressedColor));
        states.addState(new int[] {}, tintedDrawable(context, normalResId, normalColor));
        return states;
    }

    private static Drawable tintedDrawable(Context context, int resId, int color) {
        // mutate so the color filter does not change other users of the same drawable resource.
        Drawable drawable = context.getResources().getDrawable(resId, context.getTheme()).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Parses a date setting: "today", a number of days from today ("-7", "+1") or a date "yyyy-MM-dd".
     * @return the date (at the start of the day), or null if the value is empty or not a date
     */
    public static Date parseDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        Calendar today = Calendar.getInstance();
        // Midnight local time, so results are at the start of a day.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        try {
            if ("today".equalsIgnoreCase(value)) {
                return today.getTime();
            } else if (value.startsWith("+") || value.startsWith("-")) {
                // Integer.parseInt accepts a leading "+"; adding to DAY_OF_YEAR carries over month
                // and year ends, e.g. "-7" is a week before today.
                today.add(Calendar.DAY_OF_YEAR, Integer.parseInt(value));
                return today.getTime();
            } else {
                // A new formatter on each call, as SimpleDateFormat must not be shared between
                // threads. It is lenient, so out-of-range days roll into the next month.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
            }
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
    }

    /* Reading the settings XML */

    private static void readDocument(XmlPullParser parser, Resources res, String packageName, Bundle into,
            Map<String, Map<String, String>> headers) throws XmlPullParserException, IOException {
        int event = parser.getEventType();
        // Skips the prolog to the first element; a document without one fails below.
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            event = parser.next();
        }
        if (event != XmlPullParser.START_TAG || !"brand".equals(parser.getName())) {
            throw new XmlPullParserException("Brand settings must start with <brand>");
        }
        readEntries(parser, res, packageName, into, headers);
    }

    /**
     * Reads the entries of the current element into the bundle (and &lt;headers&gt; into headers, by host).
     */
    private static void readEntries(XmlPullParser parser, Resources res, String packageName, Bundle into,
            Map<String, Map<String, String>> headers) throws XmlPullParserException, IOException {
        // Children of the element at this depth are read until its end tag.
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            String tag = parser.getName();
            String name = parser.getAttributeValue(null, "name");
            // Handled before the name check because <headers> has a host, not a name. A later
            // <headers> for the same host replaces the earlier one.
            if ("headers".equals(tag)) {
                String host = parser.getAttributeValue(null, "host");
                Map<String, String> hostHeaders = new LinkedHashMap<>();
                int headersDepth = parser.getDepth();
                while (nextChild(parser, headersDepth)) {
                    // nextText leaves the parser on the child's end tag, so nextChild moves on to
                    // the next sibling.
                    hostHeaders.put(parser.getAttributeValue(null, "name"), parser.nextText().trim());
                }
                headers.put(host, hostHeaders);
                continue;
            }
            if (name == null) {
                throw new XmlPullParserException("<" + tag + "> has no name", parser, null);
            }
            switch (tag) {
                case "string":
                    String text = parser.nextText().trim();
                    // Stored as null, not left out, so an empty string in a search context clears
                    // the brand's value.
                    into.putString(name, text.isEmpty() ? null : text);
                    break;
                case "bool":
                    // Anything other than "true", in any case, is false.
                    into.putBoolean(name, Boolean.parseBoolean(parser.nextText().trim()));
                    break;
                case "int":
                    into.putInt(name, parseInt(parser.nextText().trim(), res, packageName));
                    break;
                case "long":
                    into.putLong(name, Long.parseLong(parser.nextText().trim()));
                    break;
                case "double":
                    into.putDouble(name, Double.parseDouble(parser.nextText().trim()));
                    break;
                case "color":
                    // Stored as an int and read through getInt.
                    into.putInt(name, parseColor(parser.nextText().trim(), res, packageName));
                    break;
                case "string-array":
                    into.putStringArrayList(name, readStringArray(parser));
                    break;
                case "option-list":
                    into.putParcelable(name, readOptionList(parser));
                    break;
                case "theme-list":
                    into.putParcelable(name, readThemeList(parser, res, packageName));
                    break;
                case "region":
                    into.putParcelable(name, new CoordinateRegionMinMax(
                            Double.parseDouble(parser.getAttributeValue(null, "minLatitude")),
                            Double.parseDouble(parser.getAttributeValue(null, "minLongitude")),
                            Double.parseDouble(parser.getAttributeValue(null, "maxLatitude")),
                            Double.parseDouble(parser.getAttributeValue(null, "maxLongitude"))));
                    break;
                case "bundle":
                    Bundle bundle = new Bundle();
                    // Same rules as the top level; a <headers> inside a bundle goes to the
                    // top-level headers.
                    readEntries(parser, res, packageName, bundle, headers);
                    into.putBundle(name, bundle);
                    break;
                case "bundle-list":
                    ArrayList<Bundle> bundles = new ArrayList<>();
                    int listDepth = parser.getDepth();
                    // Each child is read as a bundle whatever its tag; its name attribute is not
                    // used.
                    while (nextChild(parser, listDepth)) {
                        Bundle item = new Bundle();
                        readEntries(parser, res, packageName, item, headers);
                        bundles.add(item);
                    }
                    into.putParcelableArrayList(name, bundles);
                    break;
                default:
                    // An unknown entry fails the whole document: load throws and loadSearchConfig
                    // keeps the settings it had.
                    throw new XmlPullParserException("Unknown brand entry <" + tag + ">", parser, null);
            }
        }
    }

    /**
     * Moves to the next child element of the element at depth.
     * @return false at the end of that element
     */
    private static boolean nextChild(XmlPullParser parser, int depth) throws XmlPullParserException, IOException {
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            // Only the end tag at the given depth ends the element; text and deeper end tags are
            // skipped.
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return false;
            }
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
        }
        // The end of the document ends every element.
        return false;
    }

    private static ArrayList<String> readStringArray(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<String> items = new ArrayList<>();
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            items.add(parser.nextText().trim());
        }
        return items;
    }

    /**
     * Each &lt;option&gt; becomes an OptionItem built from its attributes (all as strings, under the
     * attribute names), added to the list in its group.
     */
    private static OptionList readOptionList(XmlPullParser parser) throws XmlPullParserException, IOException {
        OptionList list = new OptionList();
        // ordered defaults to false when the attribute is missing.
        list.setOrdered(Boolean.parseBoolean(parser.getAttributeValue(null, "ordered")));
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            Bundle attributes = new Bundle();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                attributes.putString(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            // An option without a group attribute is added with a null group.
            list.add(new OptionItem(attributes), attributes.getString("group"));
        }
        return list;
    }

    private static ThemeList readThemeList(XmlPullParser parser, Resources res, String packageName)
            throws XmlPullParserException, IOException {
        ThemeList list = new ThemeList();
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            // textColor is optional and defaults to 0; backgroundColor must be present.
            String textColor = parser.getAttributeValue(null, "textColor");
            list.addItem(new ThemeItem(
                    parser.getAttributeValue(null, "key"),
                    parser.getAttributeValue(null, "label"),
                    parser.getAttributeValue(null, "alternateLabel"),
                    parseColor(parser.getAttributeValue(null, "backgroundColor"), res, packageName),
                    (textColor != null) ? parseColor(textColor, res, packageName) : 0));
        }
        return list;
    }

    /**
     * @param text a number, or a resource reference "@type/name" (0 if there is no such resource)
     */
    private static int parseInt(String text, Resources res, String packageName) {
        if (text.startsWith("@")) {
            int slash = text.indexOf('/');
            // "@drawable/logo" looks up type "drawable", name "logo" in the app's package; 0 when
            // there is no such resource.
            return res.getIdentifier(text.substring(slash + 1), text.substring(1, slash), packageName);
        }
        return Integer.parseInt(text);
    }

    /**
     * @param text "#RRGGBB", "#AARRGGBB" or "@color/name"
     */
    private static int parseColor(String text, Resources res, String packageName) {
        if (text.startsWith("@")) {
            int id = parseInt(text, res, packageName);
            // An unknown color resource reads as 0, which is fully transparent.
            return (id != 0) ? res.getColor(id, null) : 0;
        }
        return Color.parseColor(text);
    }
}
