/*
 * Posts a user feedback message as a single form field to a configured URL and reports whether the
 * returned status reads success, ignoring case.
 */
package com.aldevex.http;

import android.text.TextUtils;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class AppFeedbackHttpApi extends BaseHttpService {

    private BrandConfig settings;

    public AppFeedbackHttpApi() {
        settings = BrandConfig.getInstance();
    }

    public boolean sendFeedback(String message) throws IOException, AldeVexException {
        boolean isSuccess = false;

        String url = settings.getString("mraAppFeedbackUrl");
        // With no URL configured, the error is only logged and the method returns false without
        // sending anything.
        if (TextUtils.isEmpty(url)) {
            Timber.e("App feedback URL is not defined in the configuration file");
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("feedback", message);

            ResponseStatus status = requestModel(url, params, HttpMethod.POST,
                    new ResponseStatusMapper());
            // A null status or any other status text leaves the result false, while network and
            // mapping failures are thrown to the caller instead.
            if (status != null && "success".equalsIgnoreCase(status.getStatus())) {
                isSuccess = true;
            }
        }

        return isSuccess;
    }

}
