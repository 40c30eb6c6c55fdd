/*
 * Verifies a login against a configured URL. Credentials are set on the service first, then the
 * stored user and agent ids and an optional market qualifier are added as parameters, and the
 * reply is mapped to a Login.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.LoginMapper;
import com.aldevex.models.Login;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginHttpApi extends BaseHttpService {
    private BrandConfig settings;

    public LoginHttpApi() {
        settings = BrandConfig.getInstance();
    }

    public Login login(String username, String password)
            throws IOException, AldeVexException {
        // The config flag is inverted, so a false mraPasswordNotRequired means the password is
        // required.
        boolean isPasswordRequired = ! BrandConfig.getInstance().getBoolean("mraPasswordNotRequired");
        return loginUsingPasswordFlag(username, password, isPasswordRequired);
    }

    public Login loginUsingPasswordFlag(String username, String password, boolean isPasswordRequired)
            throws IOException, AldeVexException
    {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        // Missing ids default to empty strings, which the checks below treat as absent, so those
        // parameters are left out.
        String userId = prefs.getString("userId", "");
        String agentId = prefs.getString("agentId", "");

        Map<String, String> params = new HashMap<String, String>();

        // The password is sent only when it is required and given.
        if (! TextUtils.isEmpty(username)) {
            if (isPasswordRequired && ! TextUtils.isEmpty(password)) {
                setCredentials(username, password);
            } else {
                setCredentials(username, null);
            }
        }
        if (settings.getBoolean("mraUseMarketIdQualifier")) {
            // The market number is sent as a decimal string only when the qualifier flag is set.
            params.put("market", "" + settings.getInt("mraMarketNumber"));
        }
        if (!TextUtils.isEmpty(agentId)) {
            params.put("agent_id", agentId);
        }
        if (!TextUtils.isEmpty(userId)) {
            params.put("user_id", userId);
        }

        return getModelWithParams(settings.getString("mraVerifyLoginUrl"),
                params, new LoginMapper());
    }
}
