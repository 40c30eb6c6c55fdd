package com.aldevex.apis.matrix;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.autocomplete.AgentInfoParser;
import com.aldevex.apis.autocomplete.CartInfoListParser;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.apis.matrix.parser.ListingKeysParser;
import com.aldevex.apis.matrix.parser.MatrixContactParser;
import com.aldevex.apis.matrix.parser.SavedSearchParser;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtil;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * The MatrixApi class implements the methods necessary to perform Matrix API
 * calls
 */
public class MatrixHttpApi extends BaseHttpService
{
  private BrandConfig settings = BrandConfig.getInstance();

  private final String root = settings.getString("mraMatrixApiRoot");

  /**
   * A root of "api" or "api/" both give "api/v2", so every method path passed to buildUrl starts
   * with "/".
   */
  private final String apiUrl = root + (root.endsWith("/") ? "" : "/") + "v2";

  public enum SearchType
  {
    SAVED_SEARCH,
    CART_CONTENTS,
    AUTO_EMAILS,
    CART_CONTENTS_FOR_CONTACT,
    CONTACT_POSSIBILITIES,
    CONTACT_FAVORITES
  }


  /**
   * Builds the login url for the application id and hash
   * 
   * @param applicationId
   * @param hash
   * @return
   */
  private String loginUrl(String applicationId, String hash)
  {
    // The result is apiUrl + "/Account/Login/" + applicationId + "/" + hash.
    return buildUrl("/Account/Login") + "/" + applicationId + "/" + hash;
  }


  /**
   * Builds the api request url
   * 
   * @return the built url
   */
  private String buildUrl(String apiMethod)
  {
    return apiUrl + apiMethod;
  }


  /**
   * The url for getting all carts for the current agent
   * 
   * @param matrixId
   * @return
   */
  private String cartsUrl(String matrixId)
  {
    return buildUrl("/GeneralCarts/Index") + "/" + matrixId;
  }


  private String contactUrl(String contactId)
  {
    return buildUrl("/Contacts/Details") + "/" + contactId;
  }


  /**
   * The url for getting all contacts of an agent
   * 
   * @param matrixId
   * @return
   */
  private String contactsIndexUrl(String matrixId)
  {
    return buildUrl("/Contacts/Index") + "/" + matrixId;
  }


  /**
   * Reads the SAML path from the application settings
   * 
   * @return SAML url
   */
  private String samlPath()
  {
    return settings.getString("mraMatrixApiPathSamlResponse");
  }


  /**
   * returns the agent's saved searches index url
   * 
   * @return
   */
  private String savedSearchesUrl(String matrixId)
  {
    return buildUrl("/SavedSearches/Index") + "/" + matrixId;
  }


  /**
   * returns the search url for the searchType and appendId provided
   * 
   * @param searchType
   * @param appendId
   * @param matrixId
   * @return
   */
  private String searchUrl(SearchType searchType, String appendId, String matrixId)
  {
    // The url stays null for any search type not listed here.
    String url = null;
    switch (searchType) {
      case SAVED_SEARCH:
        url = buildUrl("/SavedSearches/Results") + "/" + appendId;
        break;
      case CART_CONTENTS:
        url = buildUrl("/GeneralCarts/Contents") + "/" + matrixId + "/" + appendId;
        break;
      case CART_CONTENTS_FOR_CONTACT:
        url = buildUrl("/Contacts/CartContents") + "/" + appendId;
        break;
      case AUTO_EMAILS:
        url = buildUrl("/AutoEmails/Results") + "/" + appendId;
        break;
      case CONTACT_POSSIBILITIES:
        url = buildUrl("/Contacts/Possibilities") + "/" + appendId;
        break;
      case CONTACT_FAVORITES:
        url = buildUrl("/Contacts/Favorites") + "/" + appendId;
        break;
    }
    return url;
  }


  /**
   * Requests the list of listing keys for a search
   * 
   * @param searchType
   * @param appendId
   * @param matrixId
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  private ApiTypeResultList<String> requestListingKeys(SearchType searchType, String appendId, String matrixId)
      throws AldeVexException, IOException
  {
    return getModel(searchUrl(searchType, appendId, matrixId), new ListingKeysParser());
  }


  /**
   * Creates a contact.
   * 
   * @param matrixId
   * @param firstName
   * @param lastName
   * @param email
   * @param phoneHome
   * @param phoneOffice
   * @param phoneMobile
   * @return
   */
  public MatrixContact addContact(String matrixId, String firstName, String lastName, String email,
      String phoneHome, String phoneOffice, String phoneMobile) throws IOException, AldeVexException
  {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("FirstName", firstName);
    vars.put("LastName", lastName);
    vars.put("Email", email);
    vars.put("PhoneHome", phoneHome);
    vars.put("PhoneOffice", phoneOffice);
    vars.put("PhoneMobile", phoneMobile);

    // Returns the contact parsed from the response to the add request.
    return requestModel(apiUrl + "/Contacts/Add/" + matrixId, vars, HttpMethod.POST, new MatrixContactParser());
  }


  /**
   * Adds an item to a contacts cart
   * 
   * @param matrixId
   * @param contactId
   * @param listingKey
   * @throws AldeVexException
   */
  public void addContactCartItem(String matrixId, String contactId, String listingKey) throws IOException,
      AldeVexException
  {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("ListingKey", listingKey);

    openStream(apiUrl + "/Contacts/CartContents/Add/" + matrixId + "/" + contactId, vars,
        BaseHttpService.HttpMethod.POST);
  }


  /**
   * Adds a listing to one of the agent's general carts
   * 
   * @param matrixId
   * @param cartId
   * @param listingKey
   * @return the response body
   * @throws IOException
   * @throws AldeVexException
   */
  public String addGeneralCartItem(String matrixId, int cartId, String listingKey) throws IOException,
      AldeVexException
  {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("ListingKey", listingKey);

    InputStream inputStream = openStream(apiUrl + "/GeneralCarts/Add/" + matrixId + "/" + cartId, vars,
        BaseHttpService.HttpMethod.POST);

    // The whole response body is returned as a string.
    return HttpUtil.readStream(inputStream);
  }


  /**
   * Gets the contents of a cart.
   * 
   * @param searchType
   * @param appendId
   * @param matrixId
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public ApiTypeResultList<String> getCartContents(SearchType searchType, String appendId, String matrixId)
      throws AldeVexException, IOException
  {
    return requestListingKeys(searchType, appendId, matrixId);
  }


  /**
   * Gets all carts for the current agent
   * 
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public ApiTypeResultList<MraCartInfo> getCarts(String matrixId, HomeAnnotation annotation) throws AldeVexException,
      IOException
  {
    // Check if carts have been hard-coded in preferences
    OptionList optionList = BrandConfig.getInstance().getOptionList("mraMatrixCartsList");
    // A configured cart list replaces the API request entirely, so no network call is made when it
    // exists.
    if (optionList != null) {
      // See what type of property we are looking for (if any)
      String propertyType = null;
      if (annotation != null) {
        propertyType = annotation.getPropertyType().getType();
      }
      // Convert them to MraCartInfo
      List<MraCartInfo> results = new ArrayList<MraCartInfo>(optionList.size());
      for( int i = 0; i < optionList.size(); i++ ) {
        OptionItem option = optionList.getItem(i);
        // Only accept this index item when
        //  1) the type in the annotation is unspecified
        //  2) the option item type is unspecified
        //  3) the two types match, ignoring case
        String compareType = option.getType();
        // A null property type on either side accepts the item, so without an annotation every
        // configured cart is returned.
        if( propertyType == null || compareType == null || propertyType.equalsIgnoreCase(compareType) ) {
          // The cart id is the option number as a string; MatrixRetryApi.addGeneralCartItem parses
          // it back to an int.
          results.add(new MraCartInfo(Integer.toString(option.getNumber()), option.getName(), -1));
        }
      }
      return new ApiTypeResultList<MraCartInfo>(results);
    }
    // No carts were specified in config; request them from the API
    return getModel(cartsUrl(matrixId), new CartInfoListParser());
  }


  /**
   * Gets a single contact
   * 
   * @return
   * @throws IOException
   * @throws AldeVexException
   */
  public MatrixContact getContact(String contactId) throws AldeVexException, IOException
  {
    return getModel(contactUrl(contactId), new MatrixContactParser());
  }


  /**
   * Gets contents for a search url (auto emails, contact favorites, etc)
   * 
   * @param searchType
   * @param appendId
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public ApiTypeResultList<String> getSearchResults(SearchType searchType, String appendId)
      throws AldeVexException, IOException
  {
    // Only CART_CONTENTS urls use the matrix id, so the other search types can pass an empty one.
    return requestListingKeys(searchType, appendId, "");
  }


  /**
   * Gets all contacts for the current agent
   * 
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public ApiTypeResultList<IMraContact> getContacts(String matrixId) throws AldeVexException,
      IOException
  {
    InputStream inputStream = getStream(contactsIndexUrl(matrixId));

    return new MatrixContactParser().parseContacts(inputStream);
  }


  /**
   * Gets a list of saved searches for the current agent
   * 
   * @return saved search list
   * @throws IOException
   * @throws AldeVexException
   */
  public ApiTypeResultList<SavedSearch> getSavedSearches(String matrixId) throws IOException,
      AldeVexException
  {
    return getModel(savedSearchesUrl(matrixId), new SavedSearchParser());
  }


  /**
   * Logs the agent in to the Matrix API and caches the agent's matrix id
   * 
   * @param username
   * @param password
   * @return the logged-in agent
   * @throws IOException
   * @throws AldeVexException
   */
  public AgentInfo login(String username, String password) throws IOException, AldeVexException
  {
    // When this setting is on, the SAML response is fetched with a plain GET and the credentials
    // are not sent; otherwise they are POSTed to the SAML path.
    boolean addAdditionalHeaders = settings.getBoolean("mraMatrixApiAddAdditionalHeaders");

    Map<String, String> vars = new HashMap<String, String>();
    vars.put("username", username);
    vars.put("password", password);

    String response;
    if (addAdditionalHeaders) {
      response = HttpUtil.readStream(getStream(samlPath()));
      Timber.d("Response = " + response);
    } else {
      response = HttpUtil.readStream(openStream(samlPath(), vars, HttpMethod.POST));
    }

    String saml;
    String date;
    try {
      JSONObject loginObject = new JSONObject(response);

      // A response can still carry an "Error" object. ErrorCode 403 maps to UnauthorizedException;
      // every other code, including a missing one read as 0, maps to AldeVexException with the
      // server message.
      JSONObject errorObject = loginObject.optJSONObject("Error");
      if (errorObject != null) {
        String message = errorObject.optString("Message");
        int errorCode = errorObject.optInt("ErrorCode", 0);

        switch (errorCode) {
          case 403:
            throw new UnauthorizedException(message);
          case 500:
          default:
            throw new AldeVexException(message);
        }
      }

      saml = loginObject.getString("SAMLResponse");
      date = loginObject.getString("DateTime");
    } catch (JSONException e) {
      // A malformed body or a missing SAMLResponse or DateTime field is reported as bad
      // credentials.
      throw new AldeVexException("BAD_LOGIN_CREDENTIALS");
    }

    // The map is reused, so the username and password are removed and only SAMLResponse is posted
    // in the second step.
    vars.clear();
    vars.put("SAMLResponse", saml);

    // Sign the login url with a hash of the app id, the response date and the salt
    String applicationId = settings.getString("mraMatrixApiAppId");
    String salt = settings.getString("mraMatrixApiSalt");
    String hash = "";
    try {
      // The hash input is the three strings joined with no separator, so the date must be the
      // exact DateTime string from the first response.
      hash = ApiManager.md5Hash(applicationId + date + salt);
    } catch (NoSuchAlgorithmException e) {
    }

    // The last path segment is the hash immediately followed by the date, for example
    // ".../Account/Login/<appId>/<hash><DateTime>".
    String loginUrl = loginUrl(applicationId, hash + date);

    AgentInfo agent = requestModel(loginUrl, vars, HttpMethod.POST, new AgentInfoParser());

    // Cache the matrix id to preferences
    if (agent != null) {
      // MatrixRetryApi reads this "matrixId" preference to build agent-scoped urls, so it is
      // written only when a login returns an agent.
      SharedPreferences.Editor preferencesEditor = BaseApplication.getSharedPreferences().edit();
      preferencesEditor.putString("matrixId", agent.getAgentID());
      preferencesEditor.apply();
    }

    return agent;
  }


  /**
   * Updates a contact
   * 
   * @param contactId
   * @param firstName
   * @param lastName
   * @param email
   * @param phoneHome
   * @param phoneOffice
   * @param phoneMobile
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public MatrixContact updateContact(String contactId, String firstName, String lastName, String email,
      String phoneHome, String phoneOffice, String phoneMobile) throws IOException, AldeVexException
  {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("FirstName", firstName);
    vars.put("LastName", lastName);
    vars.put("Email", email);
    vars.put("PhoneHome", phoneHome);
    vars.put("PhoneOffice", phoneOffice);
    vars.put("PhoneMobile", phoneMobile);

    return requestModel(apiUrl + "/Contacts/Update/" + contactId, vars, HttpMethod.POST, new MatrixContactParser());
  }


  /**
   * Checks the status code of the connection and throws the matching Matrix
   * exception for bad request and forbidden responses
   * 
   * @return the result of the base check
   */
  @Override
  protected boolean checkResponse(HttpURLConnection connection) throws IOException, AldeVexException
  {
    // Throw the right matrix exception if we can
    if (connection != null) {
      int responseCode = connection.getResponseCode();

      // A 400 (BAD REQUEST) server error can be deserialized to a
      // MatrixApiException
      if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
        
        String response = HttpUtil.readStream(connection.getErrorStream());
        Timber.e("Invalid Matrix Response: " + responseCode + " (" + response + ")");
        throw new MatrixApiException(response);
      }

      // This is a (forbidden) unauthenticated exception
      else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
        throw new UnauthorizedException("Response Code: " + responseCode);
      }
    }

    // Any other status code is left to the base implementation.
    return super.checkResponse(connection);
  }
}
