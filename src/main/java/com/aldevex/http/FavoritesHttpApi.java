/*
 * Adds or removes a listing from favorites by sending a market number and a listing number to one
 * of two configured URLs through getModelWithParams. The constructor calls applyStoredCredentials
 * before any request is made from this instance, and both methods return the mapped status
 * unchanged.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FavoritesHttpApi extends BaseHttpService {
    protected BrandConfig settings;

    public FavoritesHttpApi() {
        super();
        applyStoredCredentials();
        settings = BrandConfig.getInstance();
    }

    /**
     * domainName and username are accepted but never reach the request; only the market id and
     * listing id are sent.
     */
    public ResponseStatus addFavorite(String domainName, String username,
            int marketId, String listingId) throws IOException,
            AldeVexException {
        // Zero is treated as no market and replaced by the configured market number, so passing 0
        // sends that configured value as mls_id.
        if (marketId == 0) {
            marketId = settings.getInt("mraMarketNumber");
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("mls_id", String.valueOf(marketId));
        params.put("mls_number", listingId);

        ResponseStatus result = getModelWithParams(
                settings.getString("mraAddFavoriteUrl"), params,
                new ResponseStatusMapper());
        return result;
    }

    public ResponseStatus removeFavorite(String domainName, String username,
            int marketId, String listingId) throws IOException,
            AldeVexException {
        if (marketId == 0) {
            marketId = settings.getInt("mraMarketNumber");
        }

        Map<String, String> params = new HashMap<String, String>();
        // The empty-string prefix leaves the value unchanged, so add and remove send the same
        // decimal form of the id.
        params.put("mls_id", "" + String.valueOf(marketId));
        params.put("mls_number", listingId);

        ResponseStatus result = getModelWithParams(
                settings.getString("mraRemoveFavoriteUrl"), params,
                new ResponseStatusMapper());
        return result;
    }
}
