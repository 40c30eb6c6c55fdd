/*
 * Wraps the hostname check of HTTPS connections with certificate transparency checking, and
 * rewrites URLs on tablet devices. When `HttpUtil` accepts the server, the rewritten URL takes its
 * protocol, host and port from the base URL and keeps the original path and query.
 */
package com.aldevex.http

import com.appmattus.certificatetransparency.certificateTransparencyHostnameVerifier
import com.aldevex.BaseApplication
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

fun applyCertificateTransparency(connection: URLConnection) {
    if (connection is HttpsURLConnection) {
        // The current verifier is passed in as the delegate, so the earlier hostname check still
        // runs alongside the transparency check.
        val hostnameVerifier = connection.hostnameVerifier
        connection.hostnameVerifier =
            certificateTransparencyHostnameVerifier(hostnameVerifier) {
                excludeHost("localhost") /* on for every other host by default */
            }
    }
}

fun replaceBaseUrlString(urlString: String): String {
    return URL(urlString).replaceBaseUrl().toString()
}

fun URL.replaceBaseUrl(): URL {
    if (BaseApplication.isTabletDevice && HttpUtil.isTrustedServer(this.toString())) {
        val url = URL(BaseApplication.baseUrl)

        return URL(url.protocol, url.host, url.port, this.file)
    }
    return this
}
