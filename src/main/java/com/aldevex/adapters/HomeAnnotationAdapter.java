/*
 * Gson adapter that streams one JSON object into a `HomeAnnotation`, field by field. Each JSON
 * name is translated through the map from `HomeAnnotation.getJsonFieldMap()` into a
 * `PropertyField`. The value is read according to its token type and that field. Latitude and
 * longitude are held in locals until the object ends, then combined into one `Coordinate`. The two
 * open-house date fields only take array values. Every other mapped field goes to `setField`, and
 * unmapped names are passed to `logIgnoredField`. Serialization writes nothing.
 */
package com.aldevex.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.PropertyField;
import com.aldevex.util.JsonValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import timber.log.Timber;

public class HomeAnnotationAdapter extends TypeAdapter<HomeAnnotation> {

    /**
     * Factory hook used by `read`, so a subclass can return its own `HomeAnnotation` subtype.
     */
    public HomeAnnotation createAnnotation() {
        return new HomeAnnotation();
    }

    /**
     * Called only for names with no mapping and a non-null value, and it logs at debug level
     * through Timber.
     */
    public void logIgnoredField(HomeAnnotation model, JsonToken token, String fieldName, Object value) throws IOException {
        Timber.d("ignoring " + fieldName + "=" + value.toString());
    }

    @Override
    public void write(JsonWriter out, HomeAnnotation value) throws IOException {
        // no-op
    }

    @Override
    public HomeAnnotation read(JsonReader in) throws IOException {
        HomeAnnotation annotation = createAnnotation();
        // Maps JSON names to annotation field names, and a missing key yields null, which marks
        // the field as ignored.
        Map<String,String> fieldMap = HomeAnnotation.getJsonFieldMap();

        // Both default to 0.0, so an object with no position fields still gets a `Coordinate` of
        // (0.0, 0.0).
        Double lat = 0.0;
        Double lng = 0.0;

        in.beginObject();
        while (in.hasNext()) {

            // map the json field to the annotation field
            String fieldName = "";
            try {
                // On this exception `fieldName` stays "", so the value is still consumed below and
                // handled through the "" key.
                fieldName = in.nextName();
            } catch (IllegalStateException ise) {
                // keep moving - we dont want to fail EVERYTHING because of a nextName problem
            }
            // Peek does not consume the value, so the switch can choose the matching `next*` call.
            JsonToken valueToken = in.peek();

            String mappedField = fieldMap.get(fieldName);
            PropertyField targetField = PropertyField.fromString(mappedField);
            Object value = null;

            // switch on the json token type expected for the next value, read the value according to the token type
            switch (valueToken) {
                case NUMBER:
                    // Bathroom and extra-field numbers are read as longs, so a JSON value such as
                    // 2 becomes a `Long`. Gson's `nextLong` throws `NumberFormatException` if the
                    // number is not an exact long, such as 2.5.
                    if (targetField == PropertyField.BATHROOMS || targetField == PropertyField.EXTRA_FIELD) {
                        value = in.nextLong();
                    } else {
                        value = in.nextDouble();
                    }
                    break;
                case STRING:
                    value = in.nextString();
                    break;
                case BOOLEAN:
                    value = in.nextBoolean();
                    break;
                case BEGIN_ARRAY:
                    // Only string lists are built. Gson's `nextString` returns numbers in string
                    // form, so [1, "a"] becomes ["1", "a"].
                    ArrayList<String> listValue = new ArrayList<String>();
                    value = listValue;
                    in.beginArray();
                    while (in.hasNext() && in.peek() != JsonToken.END_ARRAY) {
                        listValue.add( in.nextString() );
                    }
                    in.endArray();

                    break;
                // A JSON null is consumed but leaves `value` null, so the field is neither set nor
                // logged.
                case NULL: in.nextNull(); break;
                case END_ARRAY:
                case BEGIN_OBJECT:
                case END_OBJECT:
                case NAME:
                // For these tokens nothing is read and `value` stays null, so no field is
                // assigned.
                default: // do nothing
            }

            if (value != null) {
                if (mappedField != null) {
                    switch (targetField) {
                        case LATITUDE: lat = JsonValues.toDouble(value);
                            break;
                        case LONGITUDE: lng = JsonValues.toDouble(value);
                            break;
                        // A date field only accepts a list, and a plain string here is dropped
                        // without being stored or logged.
                        case OPEN_HOUSE_DATES:
                            if (value instanceof ArrayList) {
                                annotation.setOpenHouseDates( (ArrayList<String>) value);
                            }
                            break;
                        case BROKER_OPEN_HOUSE_DATES:
                            if (value instanceof ArrayList) {
                                annotation.setBrokerOpenHouseDates( (ArrayList<String>) value);
                            }
                            break;
                        // All remaining mapped fields are stored generically, with the raw `Long`,
                        // `Double`, `String`, `Boolean` or list value.
                        default: annotation.setField(targetField, mappedField, value);
                            break;

                    }
                } else {
                    // ignoring field
                    logIgnoredField(annotation, valueToken, fieldName, value);
                }
            }
        }

        in.endObject();
        // The coordinate is built only after the whole object is read, because latitude and
        // longitude can arrive in any order.
        annotation.setCoordinate( new Coordinate(lat, lng) );
        return annotation;
    }

}
