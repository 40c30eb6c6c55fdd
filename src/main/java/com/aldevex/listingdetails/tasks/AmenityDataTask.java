/*
 * Downloads a JSON object from a URL off the main thread and groups its amenity records by
 * category into a SparseArray keyed by the integer AmenityData.parseCategory gives for each
 * category name. doInBackground fetches and parses with Gson, and onPostExecute hands the result
 * to the AmenityListener, turning a null result into onError.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtil;
import com.aldevex.listingdetails.models.AmenityData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AmenityDataTask extends AsyncTask<Void, Void, SparseArray<ArrayList<AmenityData>>> {

    private String url;
    private AmenityListener listener;

    public interface AmenityListener {
        void onAmenitiesLoaded(SparseArray<ArrayList<AmenityData>> amenities);

        void onError(Exception e);
    }

    public AmenityDataTask(String url, AmenityListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected SparseArray<ArrayList<AmenityData>> doInBackground(Void... params) {
        // Stays null when the request fails or the root is not a JSON object, which onPostExecute
        // reports as an error; an empty root object instead yields an empty array and
        // onAmenitiesLoaded.
        SparseArray<ArrayList<AmenityData>> groupedAmenities = null;

        try {
            String jsonData = HttpUtil.readStream(BaseHttpService.create().getStream(url));
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(jsonData);

            if (jsonElement.isJsonObject()) {
                Set<Map.Entry<String, JsonElement>> categories = jsonElement.getAsJsonObject().entrySet();

                groupedAmenities = new SparseArray<>();
                ArrayList<AmenityData> amenitiesArray = null;
                for (Map.Entry<String, JsonElement> category : categories) {
                    // Categories whose value is not an array are skipped, while an empty array
                    // still stores an empty list for its category.
                    if (category.getValue().isJsonArray()) {
                        amenitiesArray = new ArrayList<>();
                        String categoryKey = category.getKey();
                        Iterator<JsonElement> iterator = category.getValue().getAsJsonArray().iterator();
                        while (iterator.hasNext()) {
                            JsonElement amenityRec = iterator.next();
                            if (amenityRec.isJsonObject()) {
                                // A record the AmenityData constructor rejects with
                                // IllegalArgumentException is dropped alone, and the rest of its
                                // category is kept.
                                try {
                                    amenitiesArray.add(new AmenityData(amenityRec.getAsJsonObject(), categoryKey));
                                } catch (IllegalArgumentException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // SparseArray.put replaces any list already stored under the same integer,
                        // so two names that parse to one category keep only the later list.
                        groupedAmenities.put(AmenityData.parseCategory(categoryKey), amenitiesArray);
                    }
                }
            }
        } catch (IOException |AldeVexException ex) {
            ex.printStackTrace();
        }

        return groupedAmenities;
    }

    @Override
    protected void onPostExecute(SparseArray<ArrayList<AmenityData>> amenities) {
        // Nothing is delivered once the task is cancelled or when no listener is set.
        if (!isCancelled() && listener != null) {
            if (amenities == null) {
                listener.onError(new Exception("Could not load amenity data"));
            } else {
                listener.onAmenitiesLoaded(amenities);
            }
        }
    }
}
