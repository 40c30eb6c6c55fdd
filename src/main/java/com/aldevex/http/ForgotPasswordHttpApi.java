/*
 * Asks the server to start a password reset for an email address and reports whether the returned
 * status reads success, ignoring case.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class ForgotPasswordHttpApi extends BaseHttpService {

    private BrandConfig settings;

    public ForgotPasswordHttpApi() {
        super();
        settings = BrandConfig.getInstance();
    }

    public boolean requestPasswordReset(String emailAddress) throws IOException,
            AldeVexException {
        boolean isSuccess = false;

        String url = settings.getString("mraForgotPasswordUrl");
        // A null or empty configured URL logs an error and returns false without making any
        // request.
        if (url != null && url.length() > 0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("email_address", emailAddress);
            // The address goes out through getModelWithParams rather than a POST via requestModel,
            // and a null status counts as failure.
            ResponseStatus status = getModelWithParams(url, params,
                    new ResponseStatusMapper());
            if (status != null && "success".equalsIgnoreCase(status.getStatus())) {
                isSuccess = true;
            }
        } else {
            Timber.e("Forgot password URL is not defined in the configuration file");
        }

        return isSuccess;
    }

}
