/*
 * Turns a location string into a list of Address values on a background thread, using one of three
 * sources chosen by the task and by config. With useSearch it looks the text up as an MLS number
 * through property search and builds an Address from the first home's coordinate. Otherwise it
 * uses the web geocoder when mraUseGoogleWebGeocoder is set, or else the platform Geocoder bounded
 * by the market default region. The listener set with setListener receives the list, and the
 * context is cleared once the task finishes or is cancelled.
 */
package com.aldevex.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.GoogleGeocodeHttpApi;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import timber.log.Timber;

public class GeocodeTask extends AsyncTask<String, Void, List<Address>> {

    // Receives the geocoding results.
    public interface Listener {
        void onGeocoded(List<Address> results);
    }

    /**
     * Only the platform Geocoder branch uses this; onPostExecute and onCancelled clear it.
     */
    private Context context;
    private Listener listener;
    private boolean useSearch;

    public GeocodeTask(Context context, boolean useSearch) {
        this.context = context;
        this.useSearch = useSearch;
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        // Missing input gives the listener null, while failures later on still give it a list.
        if (params == null || params.length < 1) return null;

        Exception encounteredException;
        List<Address> list = new ArrayList<>();
        BrandConfig config = BrandConfig.getInstance();
        // Supplies the bounds for both geocoder paths; the MLS search does not use it.
        CoordinateRegion searchMargin = config.getCoordinateRegion("mraMarketDefaultRegion");
        String locationName = params[0];

        try {
            if (useSearch) {
                // if we're able to find the property using the local MLS
                // number make it look like the result from a geo request
                PropertySearchWebService service = new PropertySearchWebService();
                FilterCriteria filter = new FilterCriteria();
                filter.setMlsNumber(locationName);
                // One result is enough because only the first annotation is read.
                filter.setSearchResultsSize(1);
                PropertySearchWebService.Results results = service.executeSync(filter);

                // When nothing matches, the list stays empty.
                if (results.mTotalAvailable > 0) {
                    HomeAnnotation ann = results.mHomeAnnotations.get(0);
                    // Only latitude and longitude are filled in, so the listener gets something
                    // shaped like a geocoder hit.
                    Address address = new Address(new Locale("en"));

                    address.setLatitude(ann.getCoordinate().getLatitude());
                    address.setLongitude(ann.getCoordinate().getLongitude());
                    list.add(address);
                }
            } else if (config.getBoolean("mraUseGoogleWebGeocoder")) {
                List<String> validStates = config.getStringList("mraMarketValidStateList");

                // With zero or one state there is nothing to reorder.
                if (validStates != null && validStates.size() > 1) {
                    for (String state : validStates) {
                        String lowerCaseState = state.toLowerCase();
                        // Looks for the state after a comma. For example, "12 Main St,
                        // Springfield, oh" matches ".*,\s*oh\b.*", so "OH" moves to the front of
                        // the list. "Springfield, ohio" does not match, because \b fails between
                        // "oh" and "i".
                        String pattern = ".*,\\s*" + lowerCaseState + "\\b.*";

                        if (Pattern.matches(pattern, locationName.toLowerCase())) {
                            // Works on a copy, so the list object returned by the config is not
                            // modified here.
                            ArrayList<String> newList = new ArrayList<>(validStates);
                            newList.remove(state);
                            newList.add(0, state);
                            validStates = newList;
                            // Only the first matching state is moved.
                            break;
                        }
                    }
                }

                GoogleGeocodeHttpApi httpApi = new GoogleGeocodeHttpApi();

                list = httpApi.geocode(locationName, searchMargin, validStates);
            } else {
                Geocoder geo = new Geocoder(context);

                // Asks for at most one address inside the region's minimum and maximum bounds.
                list = geo.getFromLocationName(locationName, 1,
                        searchMargin.getMinLatitude(), searchMargin.getMinLongitude(),
                        searchMargin.getMaxLatitude(), searchMargin.getMaxLongitude());
            }
        } catch (Exception e) {
            // Failures are only logged. The listener still gets a list, which is empty unless it
            // was filled before the exception.
            encounteredException = e;
            Timber.e(encounteredException, "Error geo-coding location: %s", locationName);
        }

        return list;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        if (listener != null) {
            listener.onGeocoded(addresses);
        }

        // Dropping the context after delivery keeps the finished task from holding on to it.
        context = null;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    @Override
    public void onCancelled() {
        context = null;
    }
}
