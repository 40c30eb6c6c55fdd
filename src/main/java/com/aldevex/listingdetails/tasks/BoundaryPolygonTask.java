/*
 * Fetches a JSON document whose boundaries array holds GeoJSON geometries, turns each geometry
 * into CoordinateRegionPolygon objects through GeoJsonCodec, and delivers the list to a
 * BoundaryCallback on the main thread. The URL is the first argument passed to execute.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtil;
import com.aldevex.maps.GeoJsonCodec;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoundaryPolygonTask extends AsyncTask<String, Void, ArrayList<CoordinateRegionPolygon>> {

    public interface BoundaryCallback {
        void onBoundariesLoaded(ArrayList<CoordinateRegionPolygon> polygons);
    }

    BoundaryCallback callback;

    public BoundaryPolygonTask(BoundaryCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<CoordinateRegionPolygon> doInBackground(String... params) {
        String url = params[0];
        // Created before the request, so the callback always gets a non-null list: empty when
        // fetching fails, or holding the polygons gathered before an exception stopped the loop.
        ArrayList<CoordinateRegionPolygon> polygons = new ArrayList<CoordinateRegionPolygon>();

        try {
            String jsonStr = HttpUtil.readStream(BaseHttpService.create().getStream(url));

            JSONObject jsonObj = new JSONObject(jsonStr);
            // getJSONArray and getJSONObject throw JSONException when a key is missing, which ends
            // the whole loop through the catch below.
            JSONArray boundaries = jsonObj.getJSONArray("boundaries");

            for (int i = 0; i < boundaries.length(); i++) {
                JSONObject mapObject = boundaries.getJSONObject(i);
                JSONObject geometry = mapObject.getJSONObject("geometry");
                // One geometry can yield several polygons, for example two boundaries each parsed
                // into two polygons give a list of four; a null result adds nothing.
                List<CoordinateRegionPolygon> parsed = GeoJsonCodec.parseGeometry(geometry);
                if (parsed != null) {
                    for (CoordinateRegionPolygon boundary : parsed) {
                        // The copy gets the same latitude and longitude pairs in the same order
                        // through addPoint.
                        CoordinateRegionPolygon newPoly = new CoordinateRegionPolygon();
                        for (Coordinate coord : boundary.getPoints()) {
                            newPoly.addPoint(coord.getLatitude(), coord.getLongitude());
                        }
                        polygons.add(newPoly); // add a copy of the parsed boundary
                    }
                }
            }

        } catch (AldeVexException | JSONException| IOException e) {
            e.printStackTrace();
        }
        return polygons;
    }

    @Override
    protected void onPostExecute(ArrayList<CoordinateRegionPolygon> polygons) {
        // Runs whenever a callback is set, with no check for cancellation.
        if (callback != null) {
            callback.onBoundariesLoaded(polygons);
        }
    }
}
