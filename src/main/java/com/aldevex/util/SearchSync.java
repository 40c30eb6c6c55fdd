package com.aldevex.util;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.MlsInfoMapMapper;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MlsInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the information about the MLSs the customer's searches cover (MLS names and broker
 * reciprocity logos). It is synced from the server at startup and whenever the search context
 * changes, since the search context can change the customer.
 */
public class SearchSync {
    private static SearchSync instance;

    /**
     * Keyed by MLS id. sync replaces the whole map and never merges into it.
     */
    private Map<Integer, MlsInfo> mlsInfo = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SearchSync getInstance() {
        if (instance == null) {
            instance = new SearchSync();
        }
        return instance;
    }

    /**
     * Downloads the MLS information of the current customer.
     */
    public void sync() throws AldeVexException, IOException {
        String url = BaseApplication.getBaseUrl() + "/realtyhub/mlsInfo/"
                + BrandConfig.getInstance().getString("mraCustomerShortCode");
        // Exceptions pass to the caller and leave the previous map in place.
        ApiTypeResultMap<Integer, MlsInfo> result = BaseHttpService.create().getModel(url, new MlsInfoMapMapper());
        // A null result or null list keeps the previous map rather than clearing it.
        if (result != null && result.getResultList() != null) {
            mlsInfo = result.getResultList();
        }
    }

    public String getMlsName(int mlsId) {
        MlsInfo info = mlsInfo.get(mlsId);
        // Null for an MLS id the last sync didn't return.
        return info != null ? info.getMlsName() : null;
    }

    /**
     * @return the URL of the reciprocity logo of the MLS, or null if unknown
     */
    public String getReciprocityLogoUrl(int mlsId) {
        // MlsInfoMapMapper keeps the reciprocity icon URL as the MLS code
        MlsInfo info = mlsInfo.get(mlsId);
        return info != null ? info.getMlsCode() : null;
    }
}
