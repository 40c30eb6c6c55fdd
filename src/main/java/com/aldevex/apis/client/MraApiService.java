/*
 * Sends the app's account, contact, cart, saved-search, image and lookup requests to its HTTP
 * backend. Most methods build a URL from baseUrl, mlsApiUrl or mlsUpdateUrl, usually with
 * customerShortCode in the path, then pass it to request helpers inherited from BaseHttpService
 * and hand the response stream to a parser or mapper that yields a model. One lazily created
 * instance is shared through getInstance, and clearInstance drops it so the next getInstance
 * reruns the constructor and rereads BrandConfig. Some methods pass AldeVexException and
 * IOException to the caller, while others catch failures and return null, an empty list or a
 * filled-in ResponseStatus.
 */
package com.aldevex.apis.client;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.autocomplete.AgentInfoParser;
import com.aldevex.apis.autocomplete.AgentMessageParser;
import com.aldevex.apis.autocomplete.AutoCompleteResultParser;
import com.aldevex.apis.autocomplete.CartInfoListParser;
import com.aldevex.apis.autocomplete.ImageUpdateParser;
import com.aldevex.apis.autocomplete.ListingKeysParser;
import com.aldevex.apis.autocomplete.PartnerAdParser;
import com.aldevex.apis.autocomplete.PhotoOptionsParser;
import com.aldevex.apis.autocomplete.StringArrayParser;
import com.aldevex.apis.matrix.parser.MatrixContactParser;
import com.aldevex.apis.mra.model.ImageUpdate;
import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.apis.mra.model.TitledValue;
import com.aldevex.branding.ImageHelper;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.http.HttpUtil;
import com.aldevex.http.NetworkUtilsKt;
import com.aldevex.login.crypto.MlsCredentialStore;
import com.aldevex.mappers.MlsByRegionMapper;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.mappers.SavedSearchResultMapper;
import com.aldevex.models.Agent;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MLS;
import com.aldevex.models.ResponseStatus;
import com.aldevex.models.SavedSearch;
import com.aldevex.StringIds;
import com.aldevex.util.Base64Util;
import com.aldevex.util.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class MraApiService extends BaseHttpService {

	/**
	 * Shared singleton, created on the first getInstance call and reset to null by clearInstance.
	 */
	private static MraApiService instance;
	/**
	 * Evaluated once, when the class is first loaded, so BaseApplication must be able to supply
	 * the base URL by then. It is concatenated with paths that begin with "/", so it is used
	 * without a trailing slash.
	 */
	protected static final String baseUrl = BaseApplication.getBaseUrl();
	/**
	 * Ends in "/", so the paths appended to it ("contacts/...", "generalCarts/...") start without
	 * a slash.
	 */
	protected static final String mlsApiUrl = baseUrl + "/" + "mlsapi" + "/";
	protected static final String mlsUpdateUrl = baseUrl + "/" + "mls-update" + "/";
	/**
	 * Customer segment used in most request paths and as the host prefix in the
	 * expired-subscription and expired-trial URLs.
	 */
	protected String customerShortCode;

	protected MraApiService() {
		BrandConfig brandConfig = BrandConfig.getInstance();
		// A null or empty configured short code falls back to the brand name. For example, an
		// unset "mraCustomerShortCode" leaves the brand name in every path built from this field.
		customerShortCode = brandConfig.getString("mraCustomerShortCode");
		if(TextUtils.isEmpty(customerShortCode)) {
			customerShortCode = brandConfig.getBrandName();
		}
	}

	public static void clearInstance() {
		instance = null;
	}

	private String basicAuthHeader(String username, String password) {
		// Joins the two values with a colon before encoding, so username "a" and password "b"
		// encode the bytes of "a:b". The bytes come from the platform default charset.
		String encodedCredentials = Base64Util.encode((username + ":" + password).getBytes());

		return "Basic " + encodedCredentials;
	}

	public static MraApiService getInstance() {
		// The first call constructs the service. Later calls return the same object until
		// clearInstance runs.
		if(instance == null) {
			instance = new MraApiService();
		}
		return instance;
	}

	/* Scales the image file in place and uploads it as a multipart form. */
	private void postImageFile(String url, String file, Map<String, String> params) throws AldeVexException, IOException {
		// Credentials come from MlsCredentialStore first. Each empty value then falls back to the
		// "username" or "password" preference, which defaults to "", so the header is still built
		// when neither source has a value.
		SharedPreferences preferences = BaseApplication.getSharedPreferences();
		String username = MlsCredentialStore.getUsername();
		if(TextUtils.isEmpty(username)) {
			username = preferences.getString("username", "");
		}
		String password = MlsCredentialStore.getInstance().getPassword();
		if(TextUtils.isEmpty(password)) {
			password = preferences.getString("password", "");
		}

		Bitmap bitmapImage = ImageHelper.decodeImage(file);
		// The image is scaled to 1280 by 960 and written back over the caller's file before
		// upload, so the file on disk changes even if the request later fails.
		bitmapImage = ImageHelper.scaleAndCenter(bitmapImage, 1280, 960);
		ImageHelper.saveBitmap(file, bitmapImage);

		File f = new File(file);
		MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
		requestBuilder.setType(MultipartBody.FORM);
		// "sequence" is always sent as 2147483647.
		requestBuilder.addFormDataPart("sequence", String.valueOf(Integer.MAX_VALUE));
		requestBuilder.addFormDataPart("file", f.getName(), RequestBody.create(MediaType.parse("image/jpeg"), f));

		if(params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// Entries whose key or value is null or empty are left out of the form, so a map
				// of only blank values adds no parts.
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
					requestBuilder.addFormDataPart(entry.getKey(), entry.getValue());
				}
			}
		}

		MultipartBody requestBody = requestBuilder.build();

		URL apiUrl = new URL(url);
		Request.Builder builder = new Request.Builder();
		builder.header("Connection", "Keep-Alive");
		builder.header("Authorization", basicAuthHeader(username, password));
		builder.url(apiUrl);

		builder.post(requestBody);
		Request request = builder.build();
		// execute blocks the calling thread until the server answers.
		OkHttpClient httpClient = new OkHttpClient();  	// synchronous call. no callback
		Response response = httpClient.newCall(request).execute();
		// A successful status returns without reading the body. On a failed status the body is
		// parsed as an ImageUpdate, and an exception is thrown only if that parse reports no
		// success. If the update has no message, the generic error string is used.
		if(!response.isSuccessful()) {
			ImageUpdate update = (new ImageUpdateParser()).parseStream(response.body().byteStream());
			if(!update.isSuccess()) {
				String error = update.getErrorMessage();
				if(TextUtils.isEmpty(error)) {
					error = BaseApplication.getAppResources().getString(StringIds.genericError);
				}
				throw new AldeVexException(error);
			}
		}
	}

	public IMraContact addContact(String firstName, String lastName, String email, String phoneHome, String phoneOffice, String phoneMobile)
			throws AldeVexException, IOException {
		Map<String, String> params = new HashMap<>();
		params.put("FirstName", firstName);
		params.put("LastName", lastName);
		params.put("Email", email);
		params.put("PhoneHome", phoneHome);
		params.put("PhoneOffice", phoneOffice);
		params.put("PhoneMobile", phoneMobile);

		// All six fields are always put in the map, including null ones. How the parameters are
		// sent is up to requestModel.
		return requestModel(mlsApiUrl + "contacts/" + this.customerShortCode + "/add", params, HttpMethod.POST,
				new MatrixContactParser());
	}

	public void addListingToCart(String listingKey) throws AldeVexException, IOException {
		Map<String, String> params = new HashMap<>();
		params.put("ListingKey", listingKey);

		// The response is not read here, so a call that opens without an exception counts as
		// success.
		openStream(mlsApiUrl + "generalCarts/" + this.customerShortCode + "/add", params, HttpMethod.POST);
	}

	public void uploadImage(String param, String url, Map<String, String> postValues) throws AldeVexException, IOException {
		// The url argument is appended straight after baseUrl with no separator, so it needs its
		// own leading slash. param is the local image file path, not a form field.
		String fullUploadUrl = String.format("%s%s", baseUrl, url);
		postImageFile(fullUploadUrl, param, postValues);
	}

	public TitledValue fetchBrandedAgent(String hash, String osVersion) {
		TitledValue brandingData = null;
		HttpURLConnection conn = null;
		try {
			URL url;
			// A null hash drops the h query parameter entirely. The OS version is always sent.
			if(hash != null) {
				url = new URL(String.format("https://app.realtyhub.example/brandedagentcheck?h=%s&device_type=Android&os=%s", hash, osVersion));
			} else {
				url = new URL(String.format("https://app.realtyhub.example/brandedagentcheck?device_type=Android&os=%s", osVersion));
			}
			conn = (HttpURLConnection)url.openConnection();
			NetworkUtilsKt.applyCertificateTransparency(conn);

			// Any status other than 200, and any IOException, leaves brandingData null, so callers
			// get null instead of an exception.
			if (conn.getResponseCode() == 200) {
				brandingData = (new AgentMessageParser()).parseStream(conn.getInputStream());
			}
		} catch (IOException ignored) {

		} finally {
			// The connection is closed on every path, including after a swallowed IOException.
			if(conn != null)
				conn.disconnect();
		}
		return brandingData;
	}

	public void postJsonReportingErrors(String urlStr, Map<String, String> params)
			throws AldeVexException, IOException {
		// The map is sent as a flat JSON object of strings, for example {"a":"1"}.
		String paramStr = new Gson().toJson(params);
		urlStr = String.format("%s%s", baseUrl, urlStr);

		try{
			URL url = new URL(urlStr);
			HttpURLConnection urlConnection = openConnection(url, HttpMethod.POST);
			byte[] bodyBytes = paramStr.getBytes();
			// Fixed-length streaming needs the exact byte count, so the body is encoded once and
			// its length reused.
			urlConnection.setFixedLengthStreamingMode(bodyBytes.length);
			urlConnection.setRequestProperty("Content-Type", "application/json");

			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			out.write(bodyBytes);
			out.close();

			// readResponse is expected to signal an error status as an AldeVexException, which the
			// catch below reworks.
			readResponse(urlConnection);
		}catch (AldeVexException e){
			String msg = e.getMessage();
			if(msg == null) {
				// just obey the original rules and throw on.
				throw e;
			}

			// The app's error prefix is removed so that the rest of the message can be parsed as
			// the server's JSON error body.
			String errorText =
					BaseApplication.getAppResources().getString(
							StringIds.errorPrefix);
			msg = msg.replace(errorText, "");

			//if this is parseable, then let's use those errors.
			ImageUpdate update = new ImageUpdateParser().parseJson(msg);
			// If the body yields at least one error message, that message replaces the original.
			// Otherwise the original exception is rethrown unchanged.
			if(update.getErrorMessages().size() > 0){
				throw new AldeVexException(update.getErrorMessage());
			}else{
				//throw the original exception on.
				throw e;
			}
		} catch (IOException e) {
			// broken response stream catch
			throw new IOException("An unknown connection error has occurred. Please try again.");
		}
	}

	public IMraContact updateContact(String contactId, String firstName, String lastName, String email,
                                     String phoneHome, String phoneOffice, String phoneMobile) throws AldeVexException, IOException {
		Map<String, String> params = new HashMap<>();
		params.put("FirstName", firstName);
		params.put("LastName", lastName);
		params.put("Email", email);
		params.put("PhoneHome", phoneHome);
		params.put("PhoneOffice", phoneOffice);
		params.put("PhoneMobile", phoneMobile);

		// Same field map as addContact. The contact id is appended after "/update/".
		return requestModel(mlsApiUrl + "contacts/" + this.customerShortCode + "/update/" + contactId, params,
                HttpMethod.POST, new MatrixContactParser());
	}

	/**
	 * Same flow as postJsonReportingErrors, except that IOException reaches the caller unchanged.
	 */
	public void postJson(String urlStr, Map<String, String> params) throws AldeVexException, IOException {
		String paramStr = new Gson().toJson(params);
		urlStr = String.format("%s%s", baseUrl, urlStr);

		try{
			URL url = new URL(urlStr);
			HttpURLConnection urlConnection = openConnection(url, HttpMethod.POST);
			byte[] bodyBytes = paramStr.getBytes();
			urlConnection.setFixedLengthStreamingMode(bodyBytes.length);
			urlConnection.setRequestProperty("Content-Type", "application/json");

			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			out.write(bodyBytes);
			out.close();

			readResponse(urlConnection);
		}catch (AldeVexException e){
			String msg = e.getMessage();
			if(msg == null) {
				// just obey the original rules and throw on.
				throw e;
			}

			String errorText =
					BaseApplication.getAppResources().getString(
							StringIds.errorPrefix);
			msg = msg.replace(errorText, "");

			//if this is parseable, then let's use those errors.
			ImageUpdate update = new ImageUpdateParser().parseJson(msg);
			if(update.getErrorMessages().size() > 0){
				throw new AldeVexException(update.getErrorMessage());
			}else{
				//throw the original exception on.
				throw e;
			}
		}
	}

	public PartnerAd fetchPartnerAd(String providerName, int width, int height, double left, double top, double right, double bottom) {
		PartnerAd ad = null;
		String fetchUrl = "";
		String fetchUrlFormat = baseUrl + "/ad/getad/%s/%sx%s/android/%s/%s/%s/%s";
		try {
			// The values are formatted with %s, so provider "x", 320 by 50 and bounds 1.5, 2.0,
			// 3.0, 4.0 give ".../ad/getad/x/320x50/android/1.5/2.0/3.0/4.0".
			fetchUrl = String.format(fetchUrlFormat, providerName, width, height, left, top, right, bottom);
			ad = getModel(fetchUrl, new PartnerAdParser());

			if (ad != null){
				// The URL used is stored on the ad so that later code can see which request
				// produced it.
				ad.setRequestUrl(fetchUrl);
			}
		} catch (IOException | AldeVexException e) {
			// Failures are printed and swallowed, so the method returns null instead of throwing.
			e.printStackTrace();
		}

		return ad;
	}

	public String getBrandSearchContext(Agent agent) throws IOException, JSONException {
		String searchContext = null;
		// The short code is read straight from BrandConfig, so the brand-name fallback set in the
		// constructor does not apply here.
		String ACCOUNT_BRAND_URL = baseUrl + "/account/brand/" + BrandConfig.getInstance().getString("mraCustomerShortCode");

		Map<String, String> params = new HashMap<>();
		// Without an agent the request is sent with no agent_id parameter.
		if (agent != null) {
			params.put("agent_id", agent.getAgentId());
		}

		try{
			InputStream response = getStreamWithParams(ACCOUNT_BRAND_URL, params);
			String rawResponse = ApiManager.readStream(response);

			JSONObject respJson = new JSONObject(rawResponse);

			String result = respJson.optString("status", null);
			String search = respJson.optString("search-context", null);

			// The result is only set when status is exactly "success" and "search-context" is
			// present. optString with a null fallback returns null for a missing key.
			// AldeVexException is swallowed, but IOException and JSONException reach the caller.
			if("success".equals(result) && search != null) {
				searchContext = search;
			}
		} catch (AldeVexException ignored) {
		}

		return searchContext;
	}

	/**
	 * Gets a list of listing keys in the general cart
	 *
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public List<String> getGeneralCartContents() throws AldeVexException, IOException {
		// Shares its endpoint with getCarts. Only the parser differs, and this one extracts just
		// the listing keys.
		ApiTypeResultList<String> cartResponse = getModel(mlsApiUrl + "generalCarts/" + this.customerShortCode + "/contents", new ListingKeysParser());
		if (cartResponse != null) {
			return cartResponse.getResultList();
		}

		// and so our code doesn't choke on null, just return an empty list.
		return new ArrayList<>();
	}

	/**
	 * Fetches the general cart contents in MraCartInfo Form
	 *
	 * @throws AldeVexException
	 * @throws IOException
	 */
	public List<MraCartInfo> getCarts() throws AldeVexException, IOException {
		// Same contents endpoint as getGeneralCartContents, parsed into full cart entries.
		ApiTypeResultList<MraCartInfo> cartResponse = getModel(mlsApiUrl + "generalCarts/" + this.customerShortCode + "/contents", new CartInfoListParser());
		if (cartResponse != null) {
			return cartResponse.getResultList();
		}

		return new ArrayList<>();
	}

	/**
	 * Gets a list of contacts
	 *
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public List<IMraContact> getContacts() throws AldeVexException, IOException {
		// Reads the raw stream and parses it with parseContacts instead of going through getModel.
		InputStream response = getStream(mlsApiUrl + "contacts/" + this.customerShortCode + "/index");
		ApiTypeResultList<IMraContact> cartResponse = new MatrixContactParser().parseContacts(response);
		if (cartResponse != null) {
			return cartResponse.getResultList();
		}

		return new ArrayList<>();
	}

	public double getCurrentMortgageRate() throws AldeVexException, IOException {
		// Like getBrandSearchContext, this uses the configured short code directly, with no
		// brand-name fallback.
		InputStream response = getStream(baseUrl + "/mortgage/current_rate/" + BrandConfig.getInstance().getString("mraCustomerShortCode"));
		String rawResponse = ApiManager.readStream(response);

		JsonParser parser = new JsonParser();
		JsonObject obj = parser.parse(rawResponse).getAsJsonObject();
		// Returns 0 when the object has no "interest_rate" field, so callers cannot tell a missing
		// rate from a rate of zero.
		if(obj != null && obj.has("interest_rate")) {
			return obj.get("interest_rate").getAsDouble();
		}
		return 0;
	}

	public PhotoOptions getPhotoOptions(String guid) throws AldeVexException, IOException {
		// The guid is appended after "images/" under mlsUpdateUrl.
		String urlString = String.format("%s%s", mlsUpdateUrl + "images/", guid);
		return getModel(urlString, new PhotoOptionsParser());
	}

	/**
	 * Gets all the listing keys in the specified savedSearchId
	 *
	 * @throws AldeVexException
	 * @throws IOException
	 */
	public List<String> getSavedSearchResults(String savedSearchId) throws AldeVexException, IOException {
		// The saved-search id is the last path segment. A null result from getModel becomes an
		// empty list below.
		ApiTypeResultList<String> results = getModel(mlsApiUrl + "savedSearches/" + this.customerShortCode + "/results/" + savedSearchId,
                new StringArrayParser());

		if (results != null) {
			return results.getResultList();
		}

		return new ArrayList<>();
	}

	/**
	 * Returns list of saved searches
	 *
	 * @return list of saved searches
	 * @throws IOException
	 * @throws AldeVexException
	 */
	public List<SavedSearch> getSavedSearches() throws AldeVexException, IOException {
		// SavedSearchResultMapper turns the index response into SavedSearch models.
		ApiTypeResultList<SavedSearch> searchesResponse = getModel(mlsApiUrl + "savedSearches/" + this.customerShortCode + "/index",
                new SavedSearchResultMapper());

		if (searchesResponse != null) {
			return searchesResponse.getResultList();
		}

		return new ArrayList<>();
	}

	public AgentInfo loginAgent(String username, String password) throws AldeVexException, IOException {
		URL url = new URL(mlsApiUrl + "Login/" + this.customerShortCode);
		HttpURLConnection conn = openConnection(url, HttpMethod.POST);
		// The same Basic header goes in both Authorization and X-MLS-Authorization.
		String authHeader = basicAuthHeader(username, password);
		conn.setRequestProperty("Authorization", authHeader);
		conn.setRequestProperty("X-MLS-Authorization", authHeader);

		// Error statuses are handled inside readResponse before any parsing happens.
		InputStream response = readResponse(conn);
		return parseResponse(response, new AgentInfoParser());
	}

	public List<MraSearchItem> getSearchSuggestions(String searchText, String listings) {
		// Returns null without any request when no network is available.
		if(NetworkUtils.isNetworkAvailable()) {
			if (listings == null) {
				listings = "";
			}

			String suggestionsUrl = BrandConfig.getInstance().getString("searchSuggestionsUrl");

			Map<String, String> params = new HashMap<>();
			params.put("v", "4");
			params.put("q", searchText);
			String paramStr;
			try {
				// The listings string is placed in front of the encoded parameters. A null
				// listings value has already been replaced by "".
				paramStr = listings + encodeParams(params);
			} catch (UnsupportedEncodingException e) {
				return null;
			}

			try {
				InputStream response = execute(suggestionsUrl, paramStr, HttpMethod.GET, null, null, null);
				// Returns the parsed suggestions. Request and parse failures are printed and turn
				// into a null return.
				return parseResponse(response, new AutoCompleteResultParser()).getResultList();
			} catch (IOException | AldeVexException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	// All regional MLS offerings and their status
	public Map<String, ArrayList<MLS>> getNearbyMlsList(double latitude, double longitude) {
		if (NetworkUtils.isNetworkAvailable()) {
			try {
				Map<String, String> params = new HashMap<>();
				params.put("detail", "1");
				// Location is sent only when both coordinates are nonzero. For example, latitude 0
				// with longitude 10 sends only detail=1.
				if (latitude != 0 && longitude != 0) {
					params.put("lat", "" + latitude);
					params.put("lon", "" + longitude);
				}
				ApiTypeResultMap<String, ArrayList<MLS>> results = getModelWithParams(baseUrl + "/realtyhub/mlsCheckList", params, new MlsByRegionMapper());
				if (results != null) {
					return results.getResultList();
				}
			} catch (AldeVexException | IOException e) {
				// Failures are logged and the method falls through to return null, the same result
				// as being offline.
				Timber.e("Exception retrieving MLS List: ", e);
			}
		}

		return null;
	}

	/**
	 * Returns the body as text, or null when offline or when the request fails.
	 */
	public String fetchText(String url) {
		if(NetworkUtils.isNetworkAvailable()) {
			InputStream response;
			try {
				response = getStream(url);
				return HttpUtil.readStream(response);
			} catch (AldeVexException | IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public ResponseStatus requestPasswordReset(String username) {
		// A non-null status is always returned. Failures show up only through its error title and
		// message.
		ResponseStatus status = new ResponseStatus();
		if(NetworkUtils.isNetworkAvailable()) {
			try {
				String urlString = baseUrl + "/realtyhub/forgotPasswordPost/realtyhub";
				Map<String, String> params = new HashMap<>();
				params.put("username", username);
				// The request is built by a service configured for JSON content, not by this
				// instance.
				status = createWithContentType(ContentType.JSON).requestModel(
                        urlString, params, HttpMethod.POST, new ResponseStatusMapper());
			} catch (AldeVexException e) {
				e.printStackTrace();
				status.setErrorTitle("We’re in a tight spot");
				status.setError("There seems to be an issue. We have been notified and are working on a fix. Please check back soon.");
			} catch (IOException e) {
				e.printStackTrace();
				status.setErrorTitle("We spotted a network issue");
				status.setError("It seems like you may have lost connectivity recently. Please check your internet connection and try again.");
			}
		} else {
			status.setErrorTitle("Spotty internet connection?");
			status.setError("Please make sure you are have a connection, then try again.");
		}

		return status;
	}

	/**
	 * Reports an expired subscription to the server
	 * @param username The email of the user
	 */
	public void notifyExpiredSubscription(String username) throws AldeVexException, IOException {
		// The short code becomes the host prefix of the URL, not a path segment.
		String emailUrl = "https://" + this.customerShortCode + ".realtyhub.example/expiredSubscription";
		Map<String, String> params = new HashMap<>();
		params.put("email", username);
		openStream(emailUrl, params, HttpMethod.POST);
	}

	/**
	 * Reports an expired trial to the server
	 * @param username The email of the user
	 */
	public void notifyExpiredTrial(String username) throws AldeVexException, IOException {
		String emailUrl = "https://" + this.customerShortCode + ".realtyhub.example/expiredTrial";
		Map<String, String> params = new HashMap<>();
		params.put("email", username);
		openStream(emailUrl, params, HttpMethod.POST);
	}
	/**
	 * Starts a trial for the given user and email address
	 *
	 * @throws AldeVexException
	 * @throws IOException
	 */
	public void beginTrial(String username, String email) throws AldeVexException, IOException {
		// Sent as a POST to beginTrial under mlsApiUrl, with the short code as the last path
		// segment. The response is not read.
		Map<String, String> params = new HashMap<>();
		params.put("username", username);
		params.put("email_address", email);
		openStream(mlsApiUrl + "beginTrial/" + this.customerShortCode, params, HttpMethod.POST);
	}

}
