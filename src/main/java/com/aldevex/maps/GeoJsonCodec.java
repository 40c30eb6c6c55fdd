/*
 * Converts lists of CoordinateRegionPolygon to and from GeoJSON Feature text with org.json.
 * toGeoJson builds a Feature whose geometry is a Polygon for one region or a MultiPolygon for
 * several. Each region becomes an outer ring followed by its pocket rings, and each ring is closed
 * by repeating its first coordinate. parseGeoJson finds the geometry, optionally under a "geojson"
 * wrapper, and parseGeometry maps the first ring of each polygon back to points and the later
 * rings to pocket points. Positions are written and read longitude first, and failures are printed
 * and turned into null.
 */
package com.aldevex.maps;

import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonCodec {


    /**
     * Emits a GeoJSON position as [longitude, latitude]; parseRing reads index 0 back as
     * longitude, so both sides must keep this order.
     */
    private static JSONArray coordinateToJson(Coordinate c) throws JSONException {
        JSONArray p = new JSONArray();
        p.put(c.getLongitude());
        p.put(c.getLatitude());
        return p;
    }

    /**
     * Returns null for a null or empty list, otherwise a closed ring. For example, points A, B, C
     * give [A, B, C, A]; parseRing keeps that closing position, so parsing the output yields four
     * coordinates.
     */
    private static JSONArray ringToJson(List<Coordinate> c) throws JSONException {
        JSONArray r = null;
        if (c!= null && !c.isEmpty()) {
            r = new JSONArray();
            for (Coordinate c1 : c) {
                r.put(coordinateToJson(c1));
            }
            r.put(coordinateToJson(c.get(0)));
        }
        return r;
    }


    /**
     * Returns null for a null or empty list, when no coordinates were produced, or when a
     * JSONException is caught.
     */
    public static String toGeoJson(List<CoordinateRegionPolygon> polygons) {
        if (polygons != null && !polygons.isEmpty()) {
            try {
                JSONObject root = new JSONObject();
                root.put("type", "Feature");
                JSONObject coordinates = new JSONObject();
                root.put("geometry", coordinates);
                JSONArray polys;
                // One region is written as a Polygon (array of rings); more than one becomes a
                // MultiPolygon (array of polygons).
                if (polygons.size() > 1) {
                    coordinates.put("type", "MultiPolygon");
                    polys = multiPolygonToJson(polygons);
                } else {
                    coordinates.put("type", "Polygon");
                    polys = polygonToJson(polygons.get(0));
                }
                // A single region without points makes polygonToJson return null, and a
                // MultiPolygon whose regions all lack points is empty; either way no Feature is
                // returned.
                if (polys != null && polys.length() > 0) {
                    coordinates.put("coordinates", polys);
                    // An empty "properties" object is added so the Feature carries every member a
                    // Feature has.
                    root.put("properties", new JSONObject());
                    return root.toString();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Regions without points are skipped, so the output can hold fewer polygons than the input;
     * the order is kept.
     */
    private static JSONArray multiPolygonToJson(List<CoordinateRegionPolygon> polygons) throws JSONException {
        JSONArray array = new JSONArray();
        for (CoordinateRegionPolygon p : polygons) {
            JSONArray arr = polygonToJson(p);
            if (arr != null) {
                array.put(arr);
            }
        }
        return array;
    }

    /**
     * Returns null when the region has no points. Otherwise the outer ring comes first and each
     * pocket ring follows in list order, which is the layout parsePolygon expects.
     */
    private static JSONArray polygonToJson(CoordinateRegionPolygon crp) throws JSONException {
        List<Coordinate> c = crp.getPoints();
        JSONArray poly = null;
        if (c != null && !c.isEmpty()) {
            poly = new JSONArray();
            JSONArray coords = ringToJson(c);
            poly.put(coords);
            if (crp.hasPocketPoints()) {
                List<List<Coordinate>> pp = crp.getPocketPoints();
                for (List<Coordinate> p : pp) {
                    coords = ringToJson(p);
                    poly.put(coords);
                }
            }
        }
        return poly;
    }


    /**
     * Accepts either a bare Feature or an object wrapping it under "geojson". Returns null when
     * the geometry is missing, its type is unsupported, or anything throws. For example, a
     * non-object "geojson" value makes the next lookup fail, and the catch turns that into null.
     */
    public static List<CoordinateRegionPolygon> parseGeoJson(String json) {
        try {
            JSONObject m = new JSONObject(json);
            if (m.has("geojson")) {
                m = m.optJSONObject("geojson");
            }
            m = m.optJSONObject("geometry");
            if (m != null) {
                return parseGeometry(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only "Polygon" and "MultiPolygon" are handled, and any other type returns null. For a
     * MultiPolygon, each element of "coordinates" is a full ring array parsed as one region, in
     * order.
     */
    public static List<CoordinateRegionPolygon> parseGeometry(JSONObject m) throws JSONException{
        List<CoordinateRegionPolygon> polygons = new ArrayList<>();
        JSONArray coords = m.optJSONArray("coordinates");
        String type = m.optString("type");
        if ("MultiPolygon".equals(type)) {
            // multiple polygons
            for (int j=0;j<coords.length();j++) {
                JSONArray arr = coords.getJSONArray(j);
                CoordinateRegionPolygon crp = parsePolygon(arr);
                polygons.add(crp);
            }
        } else if ("Polygon".equals(type)) {
            // single polygon
            CoordinateRegionPolygon crp = parsePolygon(coords);
            polygons.add(crp);
        } else {
            return null;
        }
        return polygons;
    }

    /**
     * Index 0 becomes the outer boundary, and every later ring becomes a pocket. For example,
     * [[outer],[hole1],[hole2]] gives one point list and two pocket lists.
     */
    private static CoordinateRegionPolygon parsePolygon(JSONArray a) throws JSONException {
        CoordinateRegionPolygon c = new CoordinateRegionPolygon();
        for (int i=0;i<a.length();i++) {
            JSONArray pairs = a.getJSONArray(i);
            List<Coordinate> coords = parseRing(pairs);
            if (i>0) {
                c.addPocketPoints(coords);
            } else {
                c.addPoints(coords);
            }
        }
        return c;
    }

    /**
     * Missing or non-numeric values fall back to 0.0 through optDouble. The Coordinate constructor
     * takes latitude first, which is the reverse of the JSON order.
     */
    private static List<Coordinate> parseRing(JSONArray pairs) throws JSONException {
        List<Coordinate> coords = new ArrayList<>();
        for (int j=0;j<pairs.length();j++) {
            JSONArray pair = pairs.getJSONArray(j);
            double longitude = pair.optDouble(0, 0.0);
            double latitude = pair.optDouble(1, 0.0);
            Coordinate coord = new Coordinate(latitude, longitude);
            coords.add(coord);
        }
        return coords;
    }


    /**
     * Drops a fixed 11-character prefix and the final character; strings of 12 characters or
     * fewer, or null, give null. For example, a 13-character input returns only its character at
     * index 11.
     */
    public static String unwrapJsonp(String jsonp) {
        String json = null;
        if (jsonp != null && jsonp.length() > 12) {
            json = jsonp.substring(11, jsonp.length()-1);
        }
        return json;
    }

}
