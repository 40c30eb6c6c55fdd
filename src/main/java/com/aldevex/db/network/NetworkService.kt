/*
 * Builds the Retrofit stack used for the app's HTTP calls. The base URL is read once, at
 * construction. Callers build an OkHttpClient with createHttpClient, pass it to createRetrofit,
 * turn the result into the API with createApi, and store that with setApi. getApi fails until
 * setApi has run. Every request goes through HeaderInterceptor, which adds brand headers.
 * Certificate transparency checks apply only when no proxy is enabled.
 */
package com.aldevex.db.network

import com.appmattus.certificatetransparency.certificateTransparencyInterceptor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.aldevex.BaseApplication
import com.aldevex.config.BrandConfig
import com.aldevex.util.ProxySettings
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import timber.log.Timber

class NetworkService {
    private val baseUrl: String?
    private var api: NetworkServiceAPI? = null
    /**
     * Throws UninitializedPropertyAccessException rather than returning null, so a missing setApi
     * shows up at the first call.
     */
    fun getApi(): NetworkServiceAPI {
        return api ?: throw UninitializedPropertyAccessException("lateinit property api has not been initialized")
    }

    /**
     * Returns this so creation and storing can be chained.
     */
    fun setApi(api: NetworkServiceAPI): NetworkService {
        this.api = api
        return this
    }

    private fun addCertificateTransparencyInterceptor(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        if (!ProxySettings.isEnabled()) {
            // Added as a network interceptor, so it sees the real connection; localhost is exempt,
            // for example for local servers.
            builder.addNetworkInterceptor(certificateTransparencyInterceptor { excludeHost("localhost") /* on for every other host by default */ })
        }
        return builder
    }

    fun createApi(retrofit: Retrofit): NetworkServiceAPI {
        return retrofit.create(NetworkServiceAPI::class.java)
    }

    fun createHttpClient(): OkHttpClient {
        val httpClient = OkHttpClient.Builder()
        // The same 20-second limit applies to connecting, reading and writing.
        httpClient.connectTimeout(20, TimeUnit.SECONDS)
        httpClient.readTimeout(20, TimeUnit.SECONDS)
        httpClient.writeTimeout(20, TimeUnit.SECONDS)
        addCertificateTransparencyInterceptor(httpClient)
        // Application interceptors run in the order they are added, so the logging interceptor
        // below sees the brand headers already attached.
        httpClient.addInterceptor(HeaderInterceptor())
        if (BaseApplication.DEBUGGABLE) {
            val logging = HttpLoggingInterceptor()
            // BODY logs full request and response bodies, which is why it is limited to debuggable
            // builds.
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }
        return httpClient.build()
    }

    /**
     * Lenient parsing accepts malformed JSON such as unquoted names, and explicit null fields are
     * still written out.
     */
    fun createGson(): Gson {
        val builder = GsonBuilder()
        builder.setLenient()
        builder.serializeNulls()
        return builder.create()
    }

    fun createRetrofit(gson: Gson, okHttpClient: OkHttpClient): Retrofit {
        val contentType: MediaType = "application/json".toMediaType()
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl(baseUrl)
        // Conversion uses the shared defaultJson and declares request bodies as application/json.
        retrofitBuilder.addConverterFactory(defaultJson.asConverterFactory(contentType))
        retrofitBuilder.client(okHttpClient)
        return retrofitBuilder.build()
    }

    /**
     * Looks up headers for the full request URL, so the brand config can vary them per endpoint;
     * only header names are logged, never values.
     */
    class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var requestUrl = chain.request().url.toString()
            Timber.d("Calling Acme URL: $requestUrl")
            val request = chain.request().newBuilder()
            val brand: BrandConfig = BrandConfig.getInstance()
            val headers: Map<String, String> = brand.getHeaders(requestUrl)
            for (entry in headers.entries) {
                val headerName: String = entry.key
                val headerValue: String = entry.value
                Timber.d("Header: $headerName")
                request.addHeader(headerName, headerValue)
            }
            return chain.proceed(request.build())
        }
    }

    companion object {
        /**
         * Unknown response keys are skipped, NaN and Infinity are accepted, and fields equal to
         * their defaults are left out when encoding.
         */
        val defaultJson: Json = Json { allowSpecialFloatingPointValues = true; ignoreUnknownKeys = true; encodeDefaults = false }
    }

    init {
        baseUrl = BaseApplication.baseUrl
    }
}
