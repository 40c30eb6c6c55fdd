/*
 * Reads a JSON body whose carts array holds objects with id and name, and turns each into an
 * MraCartInfo. Any error is logged and the carts collected so far are returned, so the result is
 * never null.
 */
package com.aldevex.apis.carts.parsers;

import com.aldevex.apis.ApiManager;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Parse the list of carts from
 *  v2_carts/{customer_short_code}/list
 */
public class CartListParser implements ResponseParser<ApiTypeResultList<MraCartInfo>> {

    @Override public ApiTypeResultList<MraCartInfo> parse(InputStream stream) {
        List<MraCartInfo> models = new ArrayList<>();
        try {
            String json = ApiManager.readStream(stream); // convert to string
            JSONObject results = new JSONObject(json);
            JSONArray jsonArray = results.getJSONArray("carts");
            for(int ii=0; ii<jsonArray.length(); ++ii) {
                JSONObject jsonObj = jsonArray.getJSONObject(ii);
                // getJSONArray and getString throw on a missing key, and the exception ends the
                // loop. For example, if the third cart lacks a name, only the first two are
                // returned.
                String id = jsonObj.getString("id");
                String name = jsonObj.getString("name");
                MraCartInfo model = new MraCartInfo(id, name, -1);
                models.add(model);
            }
        } catch (Exception e) {
            Timber.e("Error converting JSON to CartInfo", e);
        }
        return new ApiTypeResultList<>(models);
    }
}
