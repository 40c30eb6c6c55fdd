/*
 * Posts a contact form with name, email address and message to a configured URL and reports
 * success from the returned status text.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ContactHttpApi extends BaseHttpService {
    private BrandConfig settings;

    public ContactHttpApi() {
        settings = BrandConfig.getInstance();
    }

    /**
     * A false return covers both a missing URL and a non-success status, while I/O and mapping
     * errors are thrown.
     */
    public boolean sendContactMessage(String name, String emailAddress,
            String message) throws IOException, AldeVexException {
        boolean isSuccess = false;

        String contactUrl = settings.getString("mraContactUrl");
        // A null or empty URL skips the request entirely, and the method returns false.
        if (contactUrl != null && contactUrl.length() != 0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("name", name);
            params.put("email_address", emailAddress);
            params.put("message", message);

            ResponseStatus status = requestModel(contactUrl, params,
                    HttpMethod.POST, new ResponseStatusMapper());
            // This comparison is case-sensitive, unlike the feedback call, so a status of Success
            // counts as failure here.
            if (status != null && "success".equals(status.getStatus())) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }
}
