/*
 * Hides or unhides a listing by sending a market number and a listing number to one of two
 * configured URLs. The constructor applies stored credentials before reading config, so they are
 * in place before either method runs, and each method hands back the mapped status as received.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HideListingHttpApi extends BaseHttpService {
    protected BrandConfig settings;

    public HideListingHttpApi() {
        super();
        applyStoredCredentials();
        settings = BrandConfig.getInstance();
    }

    /**
     * domainName and username are not read; the request carries only mls_id and mls_number.
     */
    public ResponseStatus hideListing(String domainName, String username,
            int marketId, String listingId) throws IOException,
            AldeVexException {
        // A market id of 0 falls back to the configured market number, so hideListing(d, u, 0,
        // "x") sends the configured number with listing x.
        if (marketId == 0) {
            marketId = settings.getInt("mraMarketNumber");
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("mls_id", String.valueOf(marketId));
        params.put("mls_number", listingId);

        ResponseStatus result = getModelWithParams(
                settings.getString("mraHideListingUrl"), params,
                new ResponseStatusMapper());
        return result;
    }

    public ResponseStatus unhideListing(String domainName, String username,
            int marketId, String listingId) throws IOException,
            AldeVexException {
        if (marketId == 0) {
            marketId = settings.getInt("mraMarketNumber");
        }

        Map<String, String> params = new HashMap<String, String>();
        // Prefixing an empty string does not alter the value, so both methods send identical
        // mls_id text for the same id.
        params.put("mls_id", "" + String.valueOf(marketId));
        params.put("mls_number", listingId);

        ResponseStatus result = getModelWithParams(
                settings.getString("mraUnhideListingUrl"), params,
                new ResponseStatusMapper());
        return result;
    }
}
