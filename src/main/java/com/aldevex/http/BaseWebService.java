package com.aldevex.http;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.Cancelable;
import com.aldevex.util.ProxySettings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import timber.log.Timber;

/**
 * Base class for HTTP web service requests. Concrete subclasses should override
 * {@link #buildParams(Object)}, {@link #handleResult(Object)},
 * {@link #handleError(Exception)}, {@link #parseResponse(Object)},
 * {@link #handleCancelled(Object)}, and {@link #readResponse(HttpURLConnection, InputStream)}.
 *
 * @param <ParamType> The type of the request parameter.
 * @param <RawDataType> The type of the raw data returned by
 * {@link #readResponse(HttpURLConnection, InputStream)}.
 * @param <ProgressType> Progress of task, ex: Double form 0. to 1.
 * @param <ResultType> The type of the object produced from the raw response that
 * will be passed to the {@link #handleResult(Object)} method.
 */
public abstract class BaseWebService<ParamType,RawDataType,ProgressType,ResultType> extends AsyncTask<ParamType, ProgressType, ResultType> {
	/**
	 * Its name is sent as the request method by openConnection.
	 */
	protected enum HttpMethod { GET, POST };

	private Cancelable cancelSignal;
	private Exception error;
	/**
	 * POST unless a subclass calls setMethod. GET moves the built parameters into the query
	 * string, and POST writes them as the body.
	 */
	private HttpMethod method = HttpMethod.POST;
	private String clientVersion = "";
	private String clientVersionHeader = "";
	private String url;
	private String userAgent = "";

	public BaseWebService() {
		BrandConfig brandConfig = BrandConfig.getInstance();
		// These come from the brand configuration; an empty user agent or client version means
		// that header is skipped later.
		clientVersion = brandConfig.getString("mraDefaultClientVersion");
		clientVersionHeader = brandConfig.getString("mraClientVersionHeader");
		userAgent = brandConfig.getString("mraUserAgent");
	}

	/**
	 * Called after the connection has been opened and before any data is sent
	 * to or received from the server.  Override this to set any custom headers.
	 * The overriding method MUST call super.applyHeaders() in order to ensure
	 * required custom headers are passed to the server.  This implementation
	 * sets the User-Agent and client version headers if defined and passes
	 * the connection to {@link BrandConfig#applyHeaders(HttpURLConnection)}.
	 * @param connection
	 */
	protected void applyHeaders(HttpURLConnection connection) {
		// Always set the HTTP User-Agent if provided
		if (!TextUtils.isEmpty(userAgent)) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		// Always set the client version if provided
		if (!TextUtils.isEmpty(clientVersion)) {
			connection.setRequestProperty(clientVersionHeader, clientVersion);
		}
		// Allow the brand configuration to specify custom headers for all
		// requests
		BrandConfig.getInstance().applyHeaders(connection);
	}

	/**
	 * Appends one URL-encoded name=value pair, adding '&' only when the builder already holds
	 * text. For example, name "a b" and value "x&y" append "a+b=x%26y". If UTF-8 encoding fails,
	 * the pair is logged and left out.
	 */
	protected void appendParam(StringBuilder builder, String name, String value) {
		try {
			String escapedName = URLEncoder.encode(name, "UTF-8");
			String escapedValue = URLEncoder.encode(value, "UTF-8");
			if(builder.length() > 0) {
				builder.append('&');
			}
			builder.append(escapedName);
			builder.append('=');
			builder.append(escapedValue);
		} catch(UnsupportedEncodingException e) {
			Timber.e("Unsupported encoding type for URL parameter: " + name + "=" + value);
		}
	}

	/**
	 * Build the URL (appending query parameters for GET requests)
	 * @param url
	 * @param params
	 * @return The URL object which can be used to open the web service
	 * connection.
	 * @throws MalformedURLException
	 */
	protected URL buildUrl(String url, String params, HttpMethod method) throws MalformedURLException {
		URL urlObj;
		// A null params string on GET leaves the URL without a '?'. POST ignores params here
		// because writeBody sends them.
		if (method == HttpMethod.GET && params != null) {
			urlObj = new URL(url + "?" + params);
		} else {
			urlObj = new URL(url);
		}
		// On tablets the protocol, host and port come from the application base URL, while the
		// path and query are kept from the built URL, since getFile returns both. A base URL
		// without a port gives -1, which the URL constructor takes as the protocol default.
		if (BaseApplication.isTabletDevice()) {
			URL baseUrl = new URL(BaseApplication.getBaseUrl());
			urlObj = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), urlObj.getFile());
		}
		return urlObj;
	}

	/**
	 * Called after the web service response has been opened and before any data
	 * is read.  Can be used to inspect headers and/or check the response code.
	 * The base implementation raises an Exception if the response code is bad.
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	protected boolean checkResponseCode(HttpURLConnection connection) throws Exception {
		int responseCode = connection.getResponseCode();
		// Integer division keeps only the status class, so 200 through 299 pass while 304 or 404
		// throw.
		if(responseCode / 100 != 2) {
			throw new Exception("Web service returned error response code " + responseCode);
		} else {
			return true;
		}
	}
	/**
	 * This runs in a background thread.
	 */
	@Override
	protected ResultType doInBackground(ParamType... params) {
		// Only the first parameter is used, and no parameters means buildParams receives null.
		// buildParams runs outside the try, so an exception from it is not stored in error.
		String requestParams = buildParams(params != null && params.length > 0 ? params[0] : null);
		try {
			beforeExecute(params);
			return executeRequest(url, requestParams, method);
		} catch(Exception e) {
			Timber.e("Error calling web service", e);
			error = e;
			return null;
		}
	}
	/**
	 * Opens a connection to the given URL, through the configured proxy if
	 * one is enabled.
	 *
	 * @param url
	 * @param method
	 * @return The opened, configured connection.
	 * @throws IOException
	 */
	protected HttpURLConnection openConnection(URL url, HttpMethod method) throws IOException {
		HttpURLConnection connection;

		if (ProxySettings.isEnabled()) {
			Timber.d("Using proxy: " + ProxySettings.describe());
			// Proxied connections are cast to HttpsURLConnection and use the proxy settings' SSL
			// socket factory. Direct connections are passed to applyCertificateTransparency
			// instead.
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxySettings.getHost(), ProxySettings.getPort()));
            connection = (HttpsURLConnection)url.openConnection(proxy);
            ((HttpsURLConnection) connection).setSSLSocketFactory(ProxySettings.getSslSocketFactory());
        } else {
            connection = (HttpURLConnection)url.openConnection();
			NetworkUtilsKt.applyCertificateTransparency(connection);
        }
		// The request method, timeouts and output flag are set before the connection is used; both
		// timeouts are 30 seconds.
		connection.setRequestMethod(method.toString());
		connection.setDoInput(true);
		connection.setReadTimeout(30 * 1000);
		connection.setConnectTimeout(30 * 1000);
		// Only POST enables output, because writeBody is only called for POST.
		if (method == HttpMethod.POST) {
			connection.setDoOutput(true);
		}
		// Ask the server not to keep the connection alive
		connection.setRequestProperty("Connection", "close");
		return connection;
	}

	/**
	 * Executes an HTTP connection with a pre-defined url and parameters
	 * @param url
	 * @param requestParams
	 * @param method
	 * @return The result of calling {@link #parseResponse(Object)}
	 * @throws Exception
	 */
	protected ResultType executeRequest(String url, String requestParams,
			HttpMethod method) throws Exception {
		ResultType result = null;
		HttpURLConnection connection = null;
		try{
			// Cancellation is checked between steps, so a cancel takes effect at the next step
			// rather than mid-read.
			URL urlObj = buildUrl(url, requestParams, method);
			Timber.d("Url: " + urlObj.toString());
			Timber.d("Parameters: " + requestParams);
			connection = openConnection(urlObj, method);
			applyHeaders(connection);
			if(!isTaskCancelled() && method == HttpMethod.POST) {
				writeBody(connection, requestParams);
			}
			if(!isTaskCancelled()) {
				InputStream in = connection.getInputStream();
				// When checkResponseCode returns false, nothing is read and the result stays null.
				if(checkResponseCode(connection)) {
					RawDataType rawData = readResponse(connection, in);
					// A null raw result, such as an empty body, skips parsing and the result stays
					// null.
					if(!isTaskCancelled() && rawData != null) {
						result = parseResponse(rawData);
					}
				}
			}
		} finally {
			// The connection is disconnected on every path, including exceptions and cancellation.
			if(connection != null) {
				Timber.d("Closing web service connection");
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Runs the request on the calling thread without the AsyncTask callbacks. Failures caught in
	 * doInBackground come back as null, with the exception held in error.
	 */
	public ResultType executeSync(ParamType param) throws Exception {
		return doInBackground(param);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Whether the task has been cancelled, asking the {@link Cancelable}
	 * specified by {@link #setCancelSignal(Cancelable)} if there is one, or
	 * this underlying AsyncTask itself otherwise.
	 */
	protected boolean isTaskCancelled() {
		// A set cancel signal takes precedence, and the AsyncTask's own cancel flag is then not
		// consulted.
		return cancelSignal != null ?  cancelSignal.isCancelled() : isCancelled();
	}

	protected abstract void handleCancelled(ResultType result);

	/**
	 * Called in the background from {@link #doInBackground(Object...)} after
	 * {@link #buildParams(Object)} is called but before the request (if any) is
	 * executed.  The implementation does nothing by default, but can be
	 * overridden as necessary.
	 * @param ParamType
	 * @throws Exception
	 */
	protected void beforeExecute(ParamType... ParamType) throws Exception {}
	/**
	 * Builds a string of URL parameters to pass to the web service. For GET
	 * requests these will be query parameters that are included in the URL; for
	 * POST-based requests they will be included in the body of the request.
	 *
	 * @param param The input parameter to
	 * {@link #doInBackground(Object...)}.
	 * @return
	 */
	protected abstract String buildParams(ParamType param);

	/**
	 * Called on the UI thread if an exception is raised in
	 * {@link #doInBackground(Object...)}.
	 * @param e
	 */
	protected abstract void handleError(Exception e);
	/**
	 * Called on the UI thread if {@link #handleError(Exception)} was not called
	 * (i.e. no Exception was raised in {@link #doInBackground(Object...)}).
	 * This method should receive the result of {@link #parseResponse(Object)}
	 * and pass it to the external listener.
	 *
	 * @param result
	 */
	protected abstract void handleResult(ResultType result);
	/**
	 * Parses the raw data from the web server and translates it to a type
	 * appropriate for passing to the listener defined in the derived class
	 * (i.e. the type of {@link ResultType}).
	 * @param rawData The data read from the web service response by {@link #readResponse(HttpURLConnection, InputStream)}.
	 * @return A parsed object that will be passed to the listener.
	 * @throws Exception
	 */
	protected abstract ResultType parseResponse(RawDataType rawData) throws Exception;

	/**
	 * Reads the response data from the web service and translates it to a type
	 * appropriate for further processing by {@link #parseResponse(Object)}.
	 * @param stream
	 * @return
	 * @throws IOException on I/O errors
	 */
	protected abstract RawDataType readResponse(HttpURLConnection connection,
			InputStream stream) throws IOException;

	/**
	 * Sets the cancelSignal to the provided value. Note that this should
	 * generally be called before {@link #execute(Object[])} or
	 * {@link #executeSync(Object)} if the cancel signal's state is expected to
	 * change as the underlying task is executed. If requesting that a task stop
	 * running that is executing in another thread independently of a
	 * {@link Cancelable} instance as to which it was set when it began,
	 * consider using {@link #cancel(boolean)} instead.
	 * @param cancelSignal
	 */
	public void setCancelSignal(Cancelable cancelSignal) {
		this.cancelSignal = cancelSignal;
	}

	/**
	 * Sets the method for this web service call. Should be called in setup of
	 * derived classes as necessary. The default is to use {@link HttpMethod#POST}.
	 *
	 * @param method
	 */
	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Sends the supplied body/query parameter contents to the server.  The default implementation
	 * writes the string's bytes in the platform default encoding.
	 * @param connection Connection whose output stream is written to
	 * @param requestParams Request parameters to send
	 * @throws IOException
	 */
	protected void writeBody(HttpURLConnection connection, String requestParams)
			throws IOException {
		byte[] data = requestParams.getBytes();
		// The fixed length must be the byte count and must be set before getOutputStream. Closing
		// the stream flushes the buffered bytes to the connection.
		connection.setFixedLengthStreamingMode(data.length);
		OutputStream out = new BufferedOutputStream(
				connection.getOutputStream());
		out.write(data);
		out.close();
	}

	/**
	 * Both cancel callbacks are overridden, so the one taking a result does not fall through to
	 * the no-argument one, and handleCancelled runs once per cancellation.
	 */
	@Override
	protected void onCancelled() {
		handleCancelled(null);
	}

	@Override
	protected void onCancelled(ResultType result) {
		handleCancelled(result);
	}

	@Override
	protected void onPostExecute(ResultType result) {
		// A recorded error takes precedence over the result. AsyncTask does not call this after
		// cancellation.
		if(error != null) {
			handleError(error);
		} else {
			handleResult(result);
		}
	}
}
