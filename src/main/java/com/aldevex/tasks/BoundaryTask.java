/*
 * Downloads boundary text from a URL, parses it in the background as GeoJSON into region polygons,
 * and reports the outcome to a listener. The raw text is kept in boundaryData between
 * doInBackground and onPostExecute. There it is unwrapped from JSONP so the listener gets plain
 * GeoJSON alongside the polygons, and then it is cleared.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.apis.client.MraApiService;
import com.aldevex.maps.GeoJsonCodec;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

public class BoundaryTask extends AsyncTask<String, Void, List<CoordinateRegionPolygon>> {

    private String boundaryData;
    private Listener listener;

    public BoundaryTask(Listener l) {
        listener = l;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected List<CoordinateRegionPolygon> doInBackground(String... params) {
        // With no URL the result is null, which onPostExecute reports as an error.
        if (params.length <= 0) return null;

        String url = params[0];
        MraApiService service = MraApiService.getInstance();

        boundaryData = service.fetchText(url);

        // An empty response skips parsing and also ends as an error.
        if (TextUtils.isEmpty(boundaryData)) return null;

        List<CoordinateRegionPolygon> polyCoords = GeoJsonCodec.parseGeoJson(boundaryData);

        return polyCoords;
    }

    public boolean isRunning() {
        return getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    protected void onPostExecute(List<CoordinateRegionPolygon> polyCoords) {
        if (listener != null) {
            // A cancelled task also reports the error message on this path.
            if (polyCoords == null || isCancelled()) {
                listener.onBoundaryError("Error loading boundary data. Please try again.");
            } else {
                String geoJson = GeoJsonCodec.unwrapJsonp(boundaryData);

                listener.onBoundaryLoaded(geoJson, polyCoords);
            }

            // Drops the raw text once it has been delivered; it is cleared only when a listener
            // exists.
            boundaryData = null;
        }
    }

    @Override
    public void onCancelled() {
        if (listener != null) listener.onBoundaryCancelled();
    }

    public interface Listener {
        void onBoundaryLoaded(String geoJson, List<CoordinateRegionPolygon> polygons);
        void onBoundaryError(CharSequence error);
        void onBoundaryCancelled();
    }
}
