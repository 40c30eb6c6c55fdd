package com.aldevex.http

import com.babylon.certificatetransparency.b_2
import com.aldevex.BaseApplication
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

fun addCertificateTransparency(connection: URLConnection) {
    if (connection is HttpsURLConnection) {
        val hostnameVerifier = connection.hostnameVerifier
        connection.hostnameVerifier =
            b_2.a(hostnameVerifier) {
                c("*.*")
            }
    }
}

fun replaceBaseUrlString(urlString: String): String {
    return URL(urlString).replaceBaseUrl().toString()
}

fun URL.replaceBaseUrl(): URL {
    if (BaseApplication.app && HttpUtil.isTrustedServer(this.toString())) {
        val url = URL(BaseApplication.baseUrl)

        return URL(url.protocol, url.host, url.port, this.file)
    }
    return this
}
