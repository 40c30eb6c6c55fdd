/*
 * Lets java.net cookie handling read from and write to the Android WebView cookie store. get turns
 * the stored cookies for a URL into one Cookie header, and put copies each Set-Cookie or
 * Set-Cookie2 value into the store. clearCookies wipes the store unless the keep flag is set and
 * the call is not forced.
 */
package com.aldevex.http;

import android.os.Build;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie manager that keeps its cookies in the Android WebView cookie store.
 */
public class WebViewCookieManager extends CookieManager {
    private android.webkit.CookieManager webViewCookieManager;
    /**
     * When true, clearCookies(false) leaves cookies in place; the flag starts false.
     */
    private boolean keepCookies;

    public WebViewCookieManager() {
        this(null, null);
    }

    public WebViewCookieManager(CookieStore store, CookiePolicy cookiePolicy) {
        super(null, cookiePolicy);
        // The given store is ignored; cookies are kept by the WebView cookie manager.
        this.webViewCookieManager = android.webkit.CookieManager.getInstance();
        this.keepCookies = false;
    }

    /**
     * Determine if the header is a set-cookie response header
     */
    private boolean isSetCookieHeader(String headerName) {
        return "Set-Cookie".equalsIgnoreCase(headerName)
                || "Set-Cookie2".equalsIgnoreCase(headerName);
    }

    /**
     * Get cookies from URI that is previously gathered by loading URL on WebView.
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders)
            throws IOException {
        // Null arguments are rejected here, while put ignores them silently.
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        String url = uri.toString();
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        String cookieString = webViewCookieManager.getCookie(url);
        // When no cookies are stored, the result is an empty map with no Cookie entry.
        if (cookieString != null) {
            result.put("Cookie", Collections.singletonList(cookieString));
        }
        return result;
    }

    /**
     * Custom CookieStore implementation is not supported.
     */
    @Override
    public CookieStore getCookieStore() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) {
            return;
        }

        String url = uri.toString();
        // Header names are matched ignoring case, and the null key, which HttpURLConnection header
        // maps use for the status line, is skipped.
        for (String headerKey : responseHeaders.keySet()) {
            if (headerKey == null || !isSetCookieHeader(headerKey)) {
                continue;
            }

            // Each value is stored separately against the full request URL.
            for (String headerValue : responseHeaders.get(headerKey)) {
                webViewCookieManager.setCookie(url, headerValue);
            }
        }
    }

    /**
     * Returns the raw cookie string for the URL, or null when the URI is null or no cookies are
     * stored.
     */
    public String getCookieString(URI u) {
        if (u == null) {
            return null;
        }

        String url = u.toString();
        return webViewCookieManager.getCookie(url);
    }

    /**
     * With keepCookies true, clearCookies(false) does nothing while clearCookies(true) still
     * removes every cookie.
     */
    public void clearCookies(boolean always) {
        if (always || !keepCookies) {
            // Older releases offer only the synchronous removal; newer ones use the asynchronous
            // call with no callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                webViewCookieManager.removeAllCookie();
            } else {
                webViewCookieManager.removeAllCookies(null);
            }
        }
    }

    public void setKeepCookies(boolean keepCookies) {
        this.keepCookies = keepCookies;
    }
}
