/*
 * Runs a listing search as a POST to a configured URL. buildParams turns the filter criteria into
 * a form-encoded body, and parseResponse turns the JSON reply into home annotations plus a total
 * count. The listener is then told of completion, cancellation or error. The criteria captured in
 * buildParams is what every listener callback reports, so a callback made before buildParams runs
 * sees null criteria.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.models.ResponseBase;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import timber.log.Timber;

public class PropertySearchWebService extends
        JsonWebService<FilterCriteria, PropertySearchWebService.Results> {
    private SearchListener listener;
    private FilterCriteria criteria;
    private String sponsoringAgentId;

    public PropertySearchWebService() {
        BrandConfig config = BrandConfig.getInstance();

        setMethod(HttpMethod.POST);
        setUrl(config.getString("mraListingUrl"));
    }

    /**
     * Stored username and password are added only when preferences mark the user as logged in; any
     * failure while reading them is logged, and the search goes ahead without them.
     */
    private void addLoginParams(SearchParams.ParamSink sink) {
        try {
            SharedPreferences prefs = BaseApplication.getSharedPreferences();
            if (prefs != null && prefs.getBoolean("loggedIn", false)) {
                String username = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                SearchParams.addCredentialParams(username, password, sink);
            }
        } catch (Exception ex) {
            Timber.e("Error getting user info from shared preferences");
        }
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public void setSponsoringAgentId(String id) {
        sponsoringAgentId = id;
    }

    @Override
    protected void applyHeaders(HttpURLConnection conn) {
        super.applyHeaders(conn);

        // The sponsoring agent header is added only when a non-empty id has been set.
        if (!TextUtils.isEmpty(sponsoringAgentId)) {
            conn.addRequestProperty("X-Sponsoring-Agent-Id", sponsoringAgentId);
        }
    }

    @Override
    protected void handleError(Exception ex) {
        if (listener != null) listener.onSearchError(criteria, ex);
    }

    @Override
    protected String buildParams(FilterCriteria criteria) {
        // Remembers the criteria so that later callbacks can say which search they belong to.
        this.criteria = criteria;
        StringBuilder buf = new StringBuilder(200);
        SearchParams.ParamSink sink = SearchParams.buildQueryString(criteria, buf);
        int startIndex = criteria.getResultsStartIndex();
        // Only a positive start index adds the state parameter; 0 or a negative index sends none.
        if (startIndex > 0) SearchParams.addStateParam(startIndex, sink);

        addLoginParams(sink);

        return buf.toString();
    }

    @Override
    protected void handleCancelled(Results result) {
        if (listener != null) listener.onSearchFinished(criteria);
    }

    @Override
    protected void handleResult(Results result) {
        // A null result, such as one from a reply without a results array, produces no completion
        // callback.
        if (listener != null && result != null)
            listener.onSearchComplete(criteria, result.mHomeAnnotations, result.mTotalAvailable);
    }

    @Override
    protected Results parseResponse(JSONTokener responseReader) throws Exception {
        JSONObject json = new JSONObject(responseReader);
        // A reply without a results array yields null, and a missing tot field counts as a total
        // of zero.
        JSONArray jsonResults = json.optJSONArray("results");
        if (jsonResults == null) return null;

        BrandConfig config = BrandConfig.getInstance();
        String brandName = config.getBrandName();
        int numResults = jsonResults.length();
        int totalResults = json.optInt("tot", 0);
        List<HomeAnnotation> homeAnnotations = new ArrayList<HomeAnnotation>(numResults);
        // Cancellation stops the conversion partway, so the list may hold fewer entries than
        // numResults.
        for (int i = 0; !isTaskCancelled() && i < numResults; ++i) {
            JSONObject jsonHome = (JSONObject) jsonResults.get(i);
            homeAnnotations.add(new HomeAnnotation(jsonHome, brandName));
        }

        if (listener != null)
            homeAnnotations = listener.onFilterResults(criteria, homeAnnotations, totalResults);

        return new Results(homeAnnotations, totalResults);
    }

    /**
     * Pairs the delivered annotations with the server's tot value, which is stored independently
     * of the list size.
     */
    public static class Results extends ResponseBase {
        public List<HomeAnnotation> mHomeAnnotations;
        public int mTotalAvailable;

        public Results(List<HomeAnnotation> homeAnnotations, int totalAvailable) {
            mHomeAnnotations = homeAnnotations;
            mTotalAvailable = totalAvailable;
        }
    }
}
