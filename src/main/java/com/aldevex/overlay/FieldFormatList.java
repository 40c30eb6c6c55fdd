/*
 * Builds one display string for a HomeAnnotation from an ordered list of per-field format rules,
 * and carries those rules between Android components as a Parcelable. formatAnnotation asks each
 * FieldFormat for its text in list order, skips empty results, and joins the rest. Each
 * FieldFormat maps its name to a PropertyField, reads the matching annotation getter, and formats
 * by data type: strings and dates through String.format, numbers through DecimalFormat, with
 * defaultText standing in for empty or zero values. Field values outside the listed cases are
 * treated as custom search fields whose type comes from BrandConfig.
 */
package com.aldevex.overlay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SearchFieldType;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds information about the prescribed formatting for fields and builds
 * display text for a HomeAnnotation from them.
 */
public class FieldFormatList implements Parcelable {
    /**
     * Rule order decides output order; package-private so the CREATOR below can fill it directly.
     */
    List<FieldFormat>   fieldFormats;

    public FieldFormatList() {
        // The list must exist before createFromParcel reads entries into it.
        fieldFormats = new ArrayList<FieldFormat>(1);
    }

    /**
     * Duplicates are allowed; each added rule contributes its own text.
     */
    public void addFormat(String fieldName, String pattern, String defaultText, String separator) {
        fieldFormats.add(new FieldFormat(fieldName, pattern, defaultText, separator));
    }

    /**
     * True if any rule's name matches exactly, case-sensitively.
     */
    public boolean hasField(String fieldName) {
        for (FieldFormat ff : fieldFormats) {
            if(ff.fieldName.equals(fieldName))
                return true;
        }
        return false;
    }

    public String formatAnnotation(HomeAnnotation ha, boolean useTheme) {
        StringBuilder sb = new StringBuilder(100);
        boolean hasValue = false;

        for (FieldFormat ff : fieldFormats) {
            String value = ff.getDisplayValue(ha, useTheme);
            if (!TextUtils.isEmpty(value)) {
                // The separator belongs to the later value, so the first non-empty value never
                // gets one; e.g. values "3", "", "2" with separators null, " | ", " / " give "3 /
                // 2".
                if (hasValue) {
                    String separator = ff.getSeparator();
                    if (!TextUtils.isEmpty(separator))
                        sb.append(separator);
                }
                sb.append(value);
                hasValue = true;
            }
        }

        return sb.toString();
    }

    public static class FieldFormat implements Parcelable {
        private String fieldName;
        private String pattern;
        private String defaultText;
        private String separator;

        public FieldFormat(String name, String pattern, String defaultText, String separator) {
            this.fieldName = name;
            this.pattern = pattern;
            this.defaultText = defaultText;
            this.separator = separator;
        }

        /**
         * The pattern is a Formatter string given the value as its only argument, e.g. "Price: %s"
         * with "$200,000" gives "Price: $200,000"; a null or empty value yields defaultText, which
         * may itself be null.
         */
        private String formatString(String value) {
            String result;
            if (!TextUtils.isEmpty(value)) {
                if (!TextUtils.isEmpty(pattern)) {
                    result = String.format(pattern, value);
                }
                else {
                    result = value;
                }
            }
            else {
                result = defaultText;
            }
            return result;
        }

        private String formatInt(int value) {
            String result;
            // Zero counts as missing only when defaultText is non-null; with a null defaultText, 0
            // is formatted normally.
            if (value == 0 && defaultText != null)
                result = defaultText;
            else if (!TextUtils.isEmpty(pattern)) {
                // Here the pattern is a DecimalFormat pattern, not a Formatter string: "#,###"
                // turns 2500 into "2,500" in a locale that groups with commas.
                DecimalFormat df = new DecimalFormat(pattern);
                result = df.format(value);
            }
            else {
                result = String.valueOf(value);
            }
            return result;
        }

        private String formatDouble(double value) {
            String result;
            // Same zero rule as formatInt; without a pattern 3.0 prints as "3.0", while pattern
            // "0.#" gives "3" and turns 2.5 into "2.5".
            if (value == 0.0 && defaultText != null)
                result = defaultText;
            else if (!TextUtils.isEmpty(pattern)) {
                DecimalFormat df = new DecimalFormat(pattern);
                result = df.format(value);
            }
            else {
                result = String.valueOf(value);
            }
            return result;
        }

        private String formatDate(Date value) {
            String result;
            // Null dates and dates at or before the epoch are treated as missing and yield
            // defaultText.
            if (value != null && value.getTime() > 0) {
                // The date is first rendered in the default locale's default date style, then
                // optionally wrapped by the Formatter pattern.
                String date = SimpleDateFormat.getDateInstance().format(value);
                if (!TextUtils.isEmpty(pattern)) {
                    result = String.format(pattern, date);
                }
                else {
                    result = date;
                }
            }
            else {
                result = defaultText;
            }
            return result;
        }

        public String getDisplayValue(HomeAnnotation ha, boolean useTheme) {
            // Returns null here but "" on every other path; formatAnnotation treats both as empty.
            if (TextUtils.isEmpty(fieldName))
                return null;
            String value = null;

            BrandConfig brand = BrandConfig.getInstance();
            PropertyField field = PropertyField.fromString(fieldName);

            switch (field) {
                case MLS_ID:
                    value = formatInt(ha.getMlsId());
                    break;
                case MLS:
                    // When the courtesy flag is off the result is empty, so even defaultText is
                    // suppressed for this field.
                    if (ha.isProminentCourtesyOf()) {
                        value = formatString(ha.getMls());
                    }
                    break;
                case PROPERTY_STATUS:
                    // useTheme chooses between the theme label and the status label.
                    value = formatString(useTheme ? ha.getThemeLabel() : ha.getStatusLabel());
                    break;
                case PROPERTY_TYPE:
                    OptionItem propertyType = ha.getPropertyType();
                    if (propertyType != null) {
                        value = formatString(propertyType.getLabel());
                    }
                    break;
                case ADDRESS:
                    value = formatString(ha.getAddress());
                    break;
                case CITY:
                    value = formatString(ha.getCity());
                    break;
                case STATE:
                    value = formatString(ha.getState());
                    break;
                case ZIPCODE:
                    value = formatString(ha.getZipCode());
                    break;
                case PRICE:
                    value = formatString(ha.getPriceText());
                    break;
                case SQR_FOOTAGE:
                    value = formatInt(ha.getSquareFootage());
                    break;
                case LOT_SIZE:
                // Both constants read the same acreage value.
                case ACRES:
                    value = formatDouble(ha.getAcres());
                    break;
                case YEAR_BUILT:
                    value = formatInt(ha.getYearBuilt());
                    break;
                case BEDROOMS:
                    value = formatInt(ha.getBedrooms());
                    break;
                case BATHROOMS:
                    value = formatDouble(ha.getBathrooms());
                    break;
                case BROKER:
                    if (ha.isProminentCourtesyOf()) {
                        value = formatString(ha.getBroker());
                    }
                    break;
                case STATUS:
                    value = formatString(ha.getPropertyStatus());
                    break;
                case DATE:
                case LISTING_DATE:
                    value = formatDate(ha.getListingDate());
                    break;
                default:
                    // The rest must be custom fields.  Check their type and do formatting specific to that type
                    SearchFieldType type = brand.getSearchFieldType(fieldName);
                    switch (type) {
                        case CHECKBOX:
                            // A missing checkbox gives no text at all, while "yes" and "no" still
                            // pass through the pattern.
                            if (ha.hasCheckbox(fieldName)) {
                                if (ha.getCheckbox(fieldName)) {
                                    value = formatString("yes");
                                }
                                else {
                                    value = formatString("no");
                                }
                            }
                            break;
                        case DATE:
                            value = formatDate(ha.getDateValue(fieldName));
                            break;
                        case MAX_RANGE:
                        case MIN_RANGE:
                        case MIN_MAX_RANGE:
                            // The presence check keeps an absent range distinct from a stored 0,
                            // which formatDouble would otherwise map to defaultText.
                            if (ha.hasRangeValue(fieldName)) {
                                value = formatDouble(ha.getRangeValue(fieldName));
                            }
                            break;
                        case OPTION_LIST:
                            List<String> values = ha.getOptionValue(fieldName);
                            // Choices are joined with ", " before the pattern applies; an empty
                            // list joins to "" and so yields defaultText.
                            if (values != null) {
                                StringBuilder sb = new StringBuilder();
                                for (String choice : values) {
                                    if (sb.length() > 0)
                                        sb.append(", ");
                                    sb.append(choice);
                                }
                                value = formatString(sb.toString());
                            }
                            break;
                        default:
                            // AgencyName is taken from the brand configuration
                            if ("AgencyName".equals(fieldName)) {
                                value = formatString(brand.getString("AgencyName"));
                            }
                            // Otherwise fall back to the default text, or the unformatted pattern
                            else {
                                // With no data to read, the rule's own text is emitted:
                                // defaultText if set, otherwise the pattern as a literal, never
                                // passed through a formatter.
                                if (!TextUtils.isEmpty(defaultText)) {
                                    value = defaultText;
                                }
                                else {
                                    value = pattern;
                                }
                            }
                            break;
                    }
                    break;
            }

            // Normalizes every missing result to "" so callers get a non-null string from these
            // paths.
            if (value == null)
                value = "";

            return value;
        }

        public String getSeparator() {
            return separator;
        }

        // Parcelable implementation
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Write order must match the read order in createFromParcel: name, pattern,
            // defaultText, separator.
            out.writeString(fieldName);
            out.writeString(pattern);
            out.writeString(defaultText);
            out.writeString(separator);
        }

        public static final Creator<FieldFormat> CREATOR = new Creator<FieldFormat>() {
            @Override
            public FieldFormat createFromParcel(Parcel source) {
                String name = source.readString();
                String pattern = source.readString();
                String defaultText = source.readString();
                String separator = source.readString();
                return new FieldFormat(name, pattern, defaultText, separator);
            }

            @Override
            public FieldFormat[] newArray(int size) {
                return new FieldFormat[size];
            }
        };
    }

    // Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Paired with readTypedList and FieldFormat.CREATOR below; each entry is written with
        // FieldFormat.writeToParcel.
        out.writeTypedList(fieldFormats);
    }

    public static final Creator<FieldFormatList> CREATOR = new Creator<FieldFormatList>() {
        @Override
        public FieldFormatList createFromParcel(Parcel source) {
            FieldFormatList ffl = new FieldFormatList();
            // Fills the list created by the constructor, keeping the written order.
            source.readTypedList(ffl.fieldFormats, FieldFormat.CREATOR);
            return ffl;
        }

        @Override
        public FieldFormatList[] newArray(int size) {
            return new FieldFormatList[size];
        }
    };
}
