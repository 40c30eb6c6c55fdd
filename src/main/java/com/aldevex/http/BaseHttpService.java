/*
 * Sends HTTP requests through HttpURLConnection and turns the responses into streams or parsed
 * ResponseBase models. Every request funnels into execute, which builds the final URL and opens a
 * connection with timeouts, headers and cookies via openConnection. It then writes a form, JSON or
 * multipart body and hands the connection to readResponse, which maps the status through
 * checkResponse and disconnects when done. One static cookie manager is shared by all instances,
 * so cookies received on one request are sent on later ones. Per-instance state is the body
 * content type and the extra headers, which setCredentials adds to.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.NotFoundException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.mappers.ServerExceptionMapper;
import com.aldevex.models.ResponseBase;
import com.aldevex.util.NetworkUtils;
import com.aldevex.util.ProxySettings;

import logging.core.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class BaseHttpService {

    /**
     * Shared by all instances: storeCookies fills it from response headers, and addCookieHeader
     * reads it back for each new connection.
     */
    private static WebViewCookieManager cookieManager = new WebViewCookieManager();

    public static void setCookiesEnabled(boolean enabled) {
        cookieManager.setKeepCookies(enabled);
    }

    public static void setCookieLogging(boolean enabled) {
        cookieManager.clearCookies(enabled);
    }

    /**
     * Default factory: bodies are form-url-encoded, and no extra headers are set until
     * setCredentials is called.
     */
    public static BaseHttpService create() {
        return new BaseHttpService(ContentType.FORM_URL_ENCODED);
    }

    public static BaseHttpService createWithContentType(ContentType contentType) {
        return new BaseHttpService(contentType);
    }

    public static BaseHttpService createWithHeaders(Map<String, String> extraHeaders) {
        return new BaseHttpService(ContentType.FORM_URL_ENCODED, extraHeaders);
    }


    protected final ContentType contentType;
    private Map<String, String> extraHeaders;

    /**
     * Reads the saved username and password from the application's shared preferences; missing
     * values become empty header values in setCredentials.
     */
    public void applyStoredCredentials() {
        SharedPreferences sharedPreferences = BaseApplication.getSharedPreferences();
        String username = sharedPreferences.getString("username", null);
        String password = sharedPreferences.getString("password", null);

        setCredentials(username, password);
    }

    /**
     * Puts both auth headers into extraHeaders, creating the map when none exists. Otherwise they
     * go into the existing map, so a later call replaces the earlier credentials and leaves other
     * headers in place.
     */
    public void setCredentials(String username, String password) {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Auth-Username", username == null ? "" : username);
        headers.put("X-Auth-Password", password == null ? "" : password);

        if (extraHeaders == null) {
            extraHeaders = headers;
        }
        else {
            extraHeaders.putAll(headers);
        }
    }

    protected BaseHttpService() {
        this(ContentType.FORM_URL_ENCODED, null);
    }

    protected BaseHttpService(ContentType contentType) {
        this(contentType, null);
    }

    protected BaseHttpService(ContentType contentType, Map<String, String> extraHeaders) {
        this.contentType = contentType;
        this.extraHeaders = extraHeaders;
    }

    public static enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * GET without parameters; when readResponse yields no stream, as for a 304, the model is null.
     */
    public <T extends ResponseBase> T getModel(String url, ResponseParser<T> parser)
            throws IOException, AldeVexException {
        return requestModel(url, null, HttpMethod.GET, parser);
    }

    public <T extends ResponseBase> T requestModel(String url, Map<String, String> params,
            HttpMethod method, ResponseParser<T> parser)
            throws IOException, AldeVexException {

        InputStream stream = openStream(url, params, method);
        return parseResponse(stream, parser);
    }

    public <T extends ResponseBase> T getModelWithParams(String url, Map<String, String> params,
            ResponseParser<T> parser)
            throws IOException, AldeVexException {

        return requestModel(url, params, HttpMethod.GET, parser);
    }

    public <T extends ResponseBase> T uploadFile(String url, String fieldName, byte[] bytes, ResponseParser<T> parser, DistanceCallback transferCallback)
            throws IOException, AldeVexException {

        InputStream stream = postBytes(url, fieldName, bytes, transferCallback);
        return parseResponse(stream, parser);
    }

    public InputStream getStream(String url)
            throws IOException, AldeVexException {

        return openStream(url, null, HttpMethod.GET);
    }


    public InputStream getStreamWithParams(String url, Map<String, String> params)
            throws IOException, AldeVexException {

        return openStream(url, params, HttpMethod.GET);
    }

    /**
     * Only responses from the app resource path have their ETag kept, under the preference key
     * etagHeader. Other URLs, and responses without an ETag, leave the stored value untouched.
     */
    private void saveEtag(HttpURLConnection connection) {
        if (connection.getURL().toString().contains("/customers/app_resource/exampleco/")) {
            String etag = connection.getHeaderField("ETag");

            if (etag != null) {
                SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
                editor.putString("etagHeader", etag);
                editor.apply();
            }
        }
    }

    public InputStream openStream(String url, Map<String, String> params, HttpMethod method)
            throws IOException, AldeVexException {

        return requestStream(url, params, method, null, null);
    }

    /**
     * Parameters are encoded with this instance's content type, so a JSON service sends a JSON
     * object string and a form service sends key=value pairs.
     */
    public InputStream requestStream(String url, Map<String, String> params, HttpMethod method,
            String fieldName, byte[] bytes)
            throws IOException, AldeVexException {

        String encodedParams = encodeParams(params);
        return execute(url, encodedParams, method, fieldName, bytes, null);
    }

    /**
     * Builds the final URL, opens the connection, writes the body and returns readResponse's
     * result. The body is chosen in this order: a field name with non-empty bytes gives a
     * multipart upload whatever the method; otherwise POST and PUT send encodedParams; GET and
     * DELETE send no body.
     */
    public InputStream execute(String actionUrl, String encodedParams, HttpMethod method,
            String fieldName, byte[] bytes, DistanceCallback transferCallback)
            throws IOException, AldeVexException {

        if (method == HttpMethod.GET && !TextUtils.isEmpty(encodedParams)) {
            actionUrl = actionUrl + "?" + encodedParams;
        }

        URL url = new URL(actionUrl);

        // Automatic SSL upgrade.
        if (url.getProtocol().equalsIgnoreCase("http")) {
            url = new URL(actionUrl.replace("http://", "https://"));
            Logger.info("Non-secure url, replacing http with https: " + actionUrl);
        }

        // Requests to a trusted server are sent to the host of the configured base url.
        if (BaseApplication.isTabletDevice() && HttpUtil.isTrustedServer(actionUrl)) {

            // Keeps the path and query from url.getFile() but takes protocol, host and port from
            // the configured base URL, so only the server changes.
            URL baseUrl = new URL(BaseApplication.getBaseUrl());
            url = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), url.getFile());
        }

        HttpURLConnection connection = openConnection(url, method);

        if (fieldName != null && bytes != null && bytes.length > 0) {
            writeMultipartBody(connection, fieldName, bytes, transferCallback);
        }
        else if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            writePostBody(connection, encodedParams);
        }

        return readResponse(connection);
    }

    public InputStream postBytes(String actionUrl, String fieldName, byte[] bytes, DistanceCallback transferCallback)
            throws IOException, AldeVexException {

        // Passes an empty parameter string, so execute takes the multipart branch whenever bytes
        // is non-empty; with empty bytes, the POST goes out with an empty form body.
        return execute(actionUrl, "", HttpMethod.POST, fieldName, bytes, transferCallback);
    }

    /**
     * Returns null without calling the parser when readResponse produced no stream.
     */
    public <T extends ResponseBase> T parseResponse(InputStream stream,
            ResponseParser<T> parser) throws IOException, AldeVexException {

        if (stream != null) {
            return parser.parse(stream);
        }

        return null;
    }

    /**
     * With the proxy enabled, the connection goes through it and uses the proxy's SSL socket
     * factory when it is HTTPS. Only the direct path goes through
     * NetworkUtilsKt.applyCertificateTransparency. Both paths get 30 second timeouts and the
     * method name as the request method.
     */
    protected HttpURLConnection openConnection(URL url, HttpMethod method) throws IOException {

        HttpURLConnection connection;

        if (ProxySettings.isEnabled()) {
            Logger.debug("Using proxy: " + ProxySettings.describe());
            connection = (HttpURLConnection)url.openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxySettings.getHost(), ProxySettings.getPort())));
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(ProxySettings.getSslSocketFactory());
            }
        }
        else {
            connection = (HttpURLConnection) url.openConnection();
            NetworkUtilsKt.applyCertificateTransparency(connection);
        }

        connection.setReadTimeout(30000 /*milliseconds*/);
        connection.setConnectTimeout(30000 /* milliseconds */);
        connection.setRequestMethod(method.toString());
        connection.setDoInput(true);

        // Output is enabled only for methods that carry a body, since HttpURLConnection refuses an
        // output stream without it.
        if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            connection.setDoOutput(true);
        }

        // Headers and cookies are set before configureConnection, so the subclass hook sees the
        // defaults and can override them.
        addHeaders(connection);
        addCookieHeader(connection);
        configureConnection(connection);
        Logger.debug("Url: " + method.toString() + " " +url.toString());

        return connection;
    }

    /**
     * Throws a localized IOException when no network is available; this check runs after any
     * request body has already been written by execute.
     */
    protected InputStream readResponse(HttpURLConnection connection) throws IOException, AldeVexException {

        if (!NetworkUtils.isNetworkAvailable()) {
            throw new IOException(BaseApplication.getAppResources().getString(StringIds.errorNoNetwork));
        }

        try {

            if (!checkResponse(connection)) {
                return null;
            }

            // The ETag and cookies are stored only for statuses that checkResponse accepts,
            // including 304 and 422.
            saveEtag(connection);
            storeCookies(connection);

            // A 304 passes checkResponse but returns null, so callers get no stream and
            // parseResponse returns a null model.
            if (connection.getResponseCode() == 304) {
                Logger.debug("Url not modified");
                return null;
            }

            if (connection.getResponseCode() == 422) {
                // The body of a 422 response is read from the error stream.
                return HttpUtil.bufferStream(connection.getErrorStream());
            }

            // The stream comes from HttpUtil.bufferStream, called before the finally block
            // disconnects the connection.
            return HttpUtil.bufferStream(connection.getInputStream());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Accepts 200, 201, 304 and 422. 401 and 403 become UnauthorizedException, 500 and 503 the
     * exception parsed from the error body, 404 NotFoundException, and any other status an
     * IOException naming the code. Returns false only for a null connection.
     */
    protected boolean checkResponse(HttpURLConnection connection) throws IOException, AldeVexException {

        if (connection != null) {

            switch (connection.getResponseCode()) {

                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    return true;

                case 422:
                    return true;

                case HttpURLConnection.HTTP_FORBIDDEN:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new UnauthorizedException("Response Code: " + connection.getResponseCode());

                case HttpURLConnection.HTTP_UNAVAILABLE:
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    throw new ServerExceptionMapper().parse(connection.getErrorStream());

                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new NotFoundException("Response Code: " + connection.getResponseCode());

                default:
                    throw new IOException("Unknown HTTP status: " + connection.getResponseCode());
            }
        }

        return false;
    }

    protected void configureConnection(HttpURLConnection connection) {
        // Hook for subclasses.
    }

    /**
     * Brand-wide headers go first, then extraHeaders. addRequestProperty appends, so a name
     * present in both keeps both values instead of being replaced.
     */
    protected void addHeaders(HttpURLConnection connection) {
        for (Map.Entry<String, String> entry : BrandConfig.getInstance().getHeaders(connection).entrySet()) {
            Logger.debug("Header: " + entry.getKey() + " : " + entry.getValue());
            connection.addRequestProperty(entry.getKey(), entry.getValue());
        }

        if (extraHeaders != null && extraHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                // The password header is never written to the log.
                Logger.debug("Header: " + entry.getKey() + " : "
                        + ("X-Auth-Password".equals(entry.getKey()) ? "***" : entry.getValue()));
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The length is fixed up front from the encoded bytes, so the body is not chunked. The bytes
     * use the platform default charset from getBytes(), and Content-Type comes from this
     * instance's content type.
     */
    protected void writePostBody(HttpURLConnection connection, String encodedParams)
            throws IOException {

        byte[] paramBytes = encodedParams.getBytes();

        connection.setFixedLengthStreamingMode(paramBytes.length);
        connection.setRequestProperty("Content-Type", contentType.type);

        // On releases before Lollipop, the connection is closed after the request instead of being
        // kept alive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            connection.setRequestProperty("Connection", "close");
        }

        Logger.debug("POST Params: " + encodedParams);

        OutputStream out = new BufferedOutputStream(connection.getOutputStream());
        out.write(paramBytes);
        out.close();
    }

    /**
     * Writes one file part: the boundary line, a Content-Disposition naming fieldName with a
     * timestamped .jpg filename, an image/jpeg Content-Type, a blank line, the bytes, then the
     * closing boundary. Timeouts rise to 120 seconds, and a chunk length of -1 streams the body in
     * chunks of the default size.
     */
    protected void writeMultipartBody(HttpURLConnection connection, String fieldName, byte[] bytes, final DistanceCallback transferCallback) throws IOException {
        if (connection != null) {

            connection.setReadTimeout(120000);
            connection.setConnectTimeout(120000);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setChunkedStreamingMode(-1);

            // The millisecond timestamp names both the boundary and the file, so the boundary
            // reads ---- followed by that number.
            String timeStamp = System.currentTimeMillis() + "";

            String boundary = "----" + timeStamp;
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            String twoHyphens = "--";
            String end = "\r\n";

            String firstBoundaryPart = twoHyphens + boundary + end;
            String contentDisposition = "Content-Disposition: form-data;name=\"" + fieldName + "\"; filename=\"" + timeStamp + ".jpg\"" + end;
            String secondBoundaryPart = twoHyphens + boundary + twoHyphens + end;

            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.writeBytes(firstBoundaryPart);
            writer.writeBytes(contentDisposition);
            writer.writeBytes("Content-Type: image/jpeg" + end + end);

            ByteArrayInputStream fileInputStream = new ByteArrayInputStream(bytes);

            int bytesRead;
            byte[] buffer = new byte[4096];
            int totalBytesRead = 0;

            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                writer.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                if (transferCallback != null) {
                    // Reports the fraction sent after each read of up to 4096 bytes: for 10000
                    // bytes, the callback gets 0.4096, 0.8192 and then 1.0.
                    transferCallback.onProgress((double)totalBytesRead / bytes.length);
                }
            }

            writer.writeBytes(end);
            writer.writeBytes(secondBoundaryPart);

            writer.flush();
            writer.close();
        }
    }

    /**
     * The JSON text is passed as encodedParams. POST and PUT send it as the body with this
     * instance's Content-Type, while GET appends it to the URL as a query string.
     */
    public <T extends ResponseBase> T requestWithJsonBody(String url, JsonObject body, HttpMethod method, ResponseParser<T> responseParser) throws IOException, AldeVexException {
        String bodyAsString = body.toString();
        InputStream stream = execute(url, bodyAsString, method, null, null, null);
        return parseResponse(stream, responseParser);
    }

    /**
     * Hands every response header to the shared cookie manager for this URL; an IOException from
     * it is printed, and the response is still used.
     */
    protected void storeCookies(HttpURLConnection connection) {
        Map<String, List<String>> cookieMap = connection.getHeaderFields();
        URI cookieUri = URI.create(String.valueOf(connection.getURL()));

        try {
            cookieManager.put(cookieUri, cookieMap);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a Cookie header only when the manager returns a non-empty cookie string for this URL.
     */
    protected void addCookieHeader(HttpURLConnection connection) {
        if (connection != null) {
            URI cookieUri = null;
            try {
                cookieUri = connection.getURL().toURI();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            String cookie = cookieManager.getCookieString(cookieUri);

            if (cookie != null && !TextUtils.isEmpty(cookie)) {
                Logger.debug("Header: Cookie : " + cookie);
                connection.setRequestProperty("Cookie", cookie);
            }
        }
    }

    /**
     * Returns an empty string for null params. JSON keeps only entries with a non-empty key and
     * value, trimmed, so {" a ": "1", "b": ""} gives {"a":"1"}. Form encoding joins URL-encoded
     * pairs with & and drops the trailing one, so a=1 and b="x y" give a=1&b=x+y, in the map's
     * iteration order.
     */
    protected String encodeParamsAs(Map<String, String> params, ContentType contentType) throws UnsupportedEncodingException {

        if (params != null) {
            switch (contentType) {
                case JSON:
                    JsonObject jsonObject = new JsonObject();
                    for (Map.Entry<String, String> entry : params.entrySet()) {

                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            jsonObject.addProperty(entry.getKey().trim(), entry.getValue().trim());
                        }
                    }

                    return jsonObject.toString();

                case FORM_URL_ENCODED:

                    StringBuilder encodedValue = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {

                        encodedValue.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        encodedValue.append("=");
                        encodedValue.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        encodedValue.append("&");
                    }

                    if (encodedValue.length() > 0) {
                        encodedValue.deleteCharAt(encodedValue.length() - 1);
                    }

                    return encodedValue.toString();
            }
        }

        return "";
    }

    protected String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        return encodeParamsAs(params, contentType);
    }
}
