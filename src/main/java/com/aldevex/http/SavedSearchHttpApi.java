/*
 * Creates, updates and deletes saved searches over a JSON API. Filter criteria are converted into
 * a JSON object and wrapped with the search name, then sent either to the saved-search list URL or
 * to that URL with a search id appended. Every reply goes through the same parser into a status
 * that holds the status text and the id. The constructor selects JSON content and applies stored
 * credentials before any call.
 */
package com.aldevex.http;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.ApiManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ResponseBase;
import com.aldevex.search.Coordinate;
import com.aldevex.util.SavedSearchUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class SavedSearchHttpApi extends BaseHttpService {

    public SavedSearchHttpApi() {
        super(ContentType.JSON);
        applyStoredCredentials();
    }

    /**
     * The JSON is built from a copy with the zoom enhancement flag forced on, and the map center
     * is then added only when set; a center at exactly 0,0 is treated as unset and left out.
     */
    private JsonObject buildCriteriaJson(FilterCriteria criteria) {
        JsonObject criteriaJson = new JsonObject();
        SearchParams.ParamSink sink;

        // Work on a copy so the caller's criteria stays unchanged
        FilterCriteria criteriaCopy = criteria.copy();
        criteriaCopy.setBooleanField("mraEnableZoomLevelEnhancements", true);

        sink = SearchParams.buildGsonParams(criteriaCopy, criteriaJson);

        // The center is read from the caller's criteria, not from the copy.
        Coordinate mapCenterPoint = criteria.getMapCenter();
        if (mapCenterPoint != null
                && (mapCenterPoint.getLatitude() != 0 || mapCenterPoint.getLongitude() != 0)) {
            sink.addDouble("center_lat", mapCenterPoint.getLatitude());
            sink.addDouble("center_lon", mapCenterPoint.getLongitude());
        }

        return criteriaJson;
    }

    /**
     * With a null or empty id the list URL is returned unchanged, which is used for creating;
     * otherwise the id follows a slash, giving the list URL plus /42 for id 42.
     */
    private String buildUrl(String searchId) {
        StringBuilder buf = new StringBuilder(SavedSearchUtil.getSavedSearchListUrl());
        try {
            if (!TextUtils.isEmpty(searchId)) {
                buf.append('/').append(searchId);
            }
        } catch (Exception ex) {
            Timber.e("Error getting user info from shared preferences");
        }
        return buf.toString();
    }

    /**
     * Creates a new search by posting name and criteria to the list URL; the returned status
     * carries the new id when the server sends one.
     */
    public SavedSearchStatus saveSearch(String searchName, FilterCriteria criteria)
            throws IOException, AldeVexException {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", searchName);
        obj.add("criteria", buildCriteriaJson(criteria));

        String url = buildUrl(null);

        // noinspection UnnecessaryLocalVariable
        SavedSearchStatus response = requestWithJsonBody(url, obj, HttpMethod.POST,
                new SavedSearchParser());

        return response;
    }

    /**
     * Sends DELETE to the id URL with no parameters; an empty id would target the list URL itself.
     */
    public SavedSearchStatus deleteSearch(String searchId) throws IOException,
            AldeVexException {
        String url = buildUrl(searchId);

        return requestModel(url, null, HttpMethod.DELETE, new SavedSearchParser());
    }

    /**
     * Sends PUT to the id URL. A null name leaves out the name field so only the criteria change,
     * while criteria are always included and must be non-null because they are copied.
     */
    public SavedSearchStatus updateSearch(String searchId, String searchName,
            FilterCriteria criteria) throws IOException, AldeVexException {
        JsonObject obj = new JsonObject();
        if (searchName != null) obj.addProperty("name", searchName);

        obj.add("criteria", buildCriteriaJson(criteria));

        String url = buildUrl(searchId);

        // noinspection UnnecessaryLocalVariable
        SavedSearchStatus response = requestWithJsonBody(url, obj, HttpMethod.PUT,
                new SavedSearchParser());

        return response;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Subclasses
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static class SavedSearchStatus extends ResponseBase {
        /**
         * isSuccessful is an exact, case-sensitive comparison against this text.
         */
        private static final String STATUS_SUCCESS = "success";

        private String searchId;
        private String status;
        /**
         * The parser never sets this, so it stays null unless a caller assigns it.
         */
        private FilterCriteria criteria;

        public FilterCriteria getCriteria() {
            return criteria;
        }

        public String getSearchId() {
            return searchId;
        }

        public String getStatus() {
            return status;
        }

        public boolean isSuccessful() {
            return STATUS_SUCCESS.equals(status);
        }

        public void setCriteria(FilterCriteria criteria) {
            this.criteria = criteria;
        }

        /**
         * Package-private, so only code in this package, such as the parser, assigns the id.
         */
        void setSearchId(String searchId) {
            this.searchId = searchId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal Classes
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static class SavedSearchParser implements ResponseParser<SavedSearchStatus> {

        @Override
        public SavedSearchStatus parse(InputStream stream) {
            // The whole body is read as text and logged at debug level before it is parsed.
            String result = ApiManager.readStream(stream);
            Timber.d("Result: " + result);

            SavedSearchStatus response = new SavedSearchStatus();
            // A body that is not a JSON object is logged and yields a status with null fields,
            // which isSuccessful reports as false; missing status or id keys also become null.
            try {
                JSONObject root = new JSONObject(result);
                response.setStatus(root.optString("status", null));
                response.setSearchId(root.optString("id", null));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return response;
        }
    }
}
