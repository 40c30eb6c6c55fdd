/*
 * Static helpers for building requests and reading responses: they form-encode parameters, drain
 * streams into text or memory, assemble identifying headers from config, build info and
 * preferences, and test hosts against a fixed pattern. They keep no state, so they can be called
 * in any order.
 */
package com.aldevex.http;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class HttpUtil {

    /**
     * Both name and value are encoded as UTF-8 form data, and an ampersand is added only when the
     * builder already holds text, so a=1 followed by b=2 gives a=1&b=2.
     */
    protected static void appendParam(StringBuilder sb, String paramName,
            String paramValue) {
        try {
            String encodedName = URLEncoder.encode(paramName, "UTF-8");
            String encodedValue = URLEncoder.encode(paramValue, "UTF-8");
            if (sb.length() > 0)
                sb.append('&');
            sb.append(encodedName);
            sb.append('=');
            sb.append(encodedValue);
        } catch (UnsupportedEncodingException ex) {
            Timber.e("Unsupported encoding type for URL parameter: "
                    + paramName + "=" + paramValue);
        }
    }

    /**
     * Reads line by line with the platform default charset and joins the lines without separators,
     * so a body with lines a and b becomes ab; after a read error, the text read so far is
     * returned.
     */
    public static String readStream(InputStream in) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Closing the reader also closes the given stream, so the caller cannot read it again
            // afterwards.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Copies the source in 1024-byte chunks until end of stream and returns an in-memory copy that
     * can be read independently; the source stream is not closed here.
     */
    public static InputStream bufferStream(InputStream in) throws IOException {
        ByteArrayInputStream bufferedIn = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int len = -1;

        while ((len = in.read(buf)) > -1) {
            out.write(buf, 0, len);
        }
        out.flush();

        bufferedIn = new ByteArrayInputStream(out.toByteArray());
        return bufferedIn;
    }

    /**
     * X-Udid falls back to an empty string when no device id is stored, and X-App-Version joins
     * the name and code, for example 2.1 (21).
     */
    public static Map<String, String> buildHeaders(SharedPreferences prefs) {
        BrandConfig settings = BrandConfig.getInstance();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", settings.getString("mraUserAgent"));
        headers.put("X-Device-Model", android.os.Build.MODEL);
        headers.put("X-Device-Type",
                BaseApplication.isLargeScreenEnabled() ? "tablet" : "phone");
        headers.put("X-Device-Version", android.os.Build.VERSION.RELEASE);
        headers.put("X-Udid", prefs.getString("deviceId", ""));
        headers.put("X-App-Name", settings.getBrandName());
        headers.put("X-App-Version", BaseApplication.getVersionName() + " ("
                + BaseApplication.getVersionCode() + ")");
        headers.put("X-App-Theme", settings.getAppName());

        return headers;
    }

    /**
     * Returns true only when the URL parses and its host matches the pattern; a syntax error, or a
     * URL without a host where getHost returns null, is caught and yields false.
     */
    public static boolean isTrustedServer(String url) {
        boolean isTrusted = false;
        try {
            URI uri = new URI(url);
            String host = uri.getHost();

            // String.matches requires the whole host to match, so the domain alternatives accept
            // the bare domain or any subdomain, the numeric alternatives accept only those exact
            // hosts, and the last accepts any host ending in localhost.
            if (host.matches(
                    "(^([.a-zA-Z0-9-]+\\.)?apphost\\.example$)|(^([.a-zA-Z0-9-]+\\.)?searchhost\\.example$)|"
                    + "(192\\.168\\.88\\.86$)|"
                    + "(10\\.0\\.2\\.2$)|"
                    + "(.*localhost$)")) {
                isTrusted = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Timber.d("isTrustedServer? " + isTrusted);
        return isTrusted;
    }
}
