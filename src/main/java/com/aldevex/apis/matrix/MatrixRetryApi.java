package com.aldevex.apis.matrix;

import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.ServerException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.login.crypto.MlsCredentialStore;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.util.List;
import timber.log.Timber;

/**
 * This class exposes the Matrix Api methods that are used by the app. When a
 * request fails with an unauthorized or server error, the API logs in again
 * with the stored MLS credentials and retries the request once.
 */
public class MatrixRetryApi
{
  private static MatrixRetryApi instance;

  /**
   * The matrix ID for the currently logged-in agent. This is required for
   * performing operations on a contact.
   */
  private String matrixId = BaseApplication.getSharedPreferences().getString("matrixId", "");


  protected MatrixRetryApi()
  {
  }


  /**
   * Returns the shared instance, creating it if needed. Call {@link #reset()}
   * then getInstance to get a new instance.
   * 
   * @return Instance of MatrixRetryApi
   */
  public static MatrixRetryApi getInstance()
  {
    if (instance == null) {
      instance = new MatrixRetryApi();
    }
    return instance;
  }


  /**
   * Removes the current MatrixRetryApi instance so that a fresh instance will
   * be created the next time it's needed.
   */
  public static void reset()
  {
    // The next getInstance builds a new instance, which reads matrixId from preferences again.
    instance = null;
  }


  /**
   * Attempts to authenticate against the MLS with the stored credentials.
   * 
   * @param api
   * @return True if the re-authentication request(s) resulted in a success
   * @throws IOException
   * @throws AldeVexException
   */
  private boolean reauthenticate(MatrixHttpApi api) throws IOException, AldeVexException
  {
    String matrixUsername = MlsCredentialStore.getUsername();
    String matrixPassword = MlsCredentialStore.getInstance().getPassword();

    Timber.d("Login: " + matrixUsername);

    // Must include both username and password
    if (TextUtils.isEmpty(matrixUsername) || TextUtils.isEmpty(matrixPassword)) {
      // Returns without calling login, so the caller rethrows the original request error.
      return false;
    }

    // login throws on failure, so a failed re-login propagates its own exception instead of the
    // original error.
    api.login(matrixUsername, matrixPassword);
    Timber.d("Automatic re-authentication was successful!");
    return true;
  }


  /**
   * Logs in again if the error is an unauthorized or server error. Any other
   * error, or a failed re-authentication, is rethrown.
   * 
   * @param api
   * @param e
   * @return true if the request should be retried
   * @throws IOException
   * @throws AldeVexException
   */
  private boolean retryAfterAuthFailure(MatrixHttpApi api, AldeVexException e) throws AldeVexException, IOException
  {
    // Only unauthorized and server errors lead to a login. The method either returns true or
    // throws, so callers that ignore the result still retry only after a successful login.
    if (e instanceof UnauthorizedException
      || e instanceof ServerException)
    {
      if( reauthenticate(api) ) {
        return true;
      }
    }
    throw e;
  }


  /**
   * Creates a contact.
   * 
   * @param firstName
   * @param lastName
   * @param email
   * @param phoneHome
   * @param phoneOffice
   * @param phoneMobile
   * @return
   * @throws IOException
   * @throws AldeVexException
   */
  public MatrixContact createContact(String firstName, String lastName, String email, String phoneHome,
      String phoneOffice, String phoneMobile) throws IOException, AldeVexException
  {
    // A new MatrixHttpApi is created for each call, and the same object is used for the re-login
    // and the retry.
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.addContact(getMatrixId(), firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      // getMatrixId is called again so that an id stored by the re-login is used if it was empty
      // before.
      return api.addContact(getMatrixId(), firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
    }
  }


  /**
   * Adds an item to a contact's cart
   * 
   * @param matrixId
   * @param contactId
   * @param listingKey
   * @throws IOException
   * @throws AldeVexException
   */
  public void addContactCartItem(String matrixId, String contactId, String listingKey) throws IOException,
      AldeVexException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      api.addContactCartItem(matrixId, contactId, listingKey);
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      // The retry uses the caller-supplied matrix id, not the cached one.
      api.addContactCartItem(matrixId, contactId, listingKey);
    }
  }


  /**
   * Adds a listing to one of the agent's general carts
   * 
   * @param cartId
   * @param listingKey
   * @throws IOException
   * @throws AldeVexException
   */
  public void addGeneralCartItem(String cartId, String listingKey) throws IOException, AldeVexException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      // A non-numeric cartId throws NumberFormatException, which this catch does not handle, so no
      // retry happens.
      api.addGeneralCartItem(getMatrixId(), Integer.parseInt(cartId), listingKey);
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      api.addGeneralCartItem(getMatrixId(), Integer.parseInt(cartId), listingKey);
    }
  }


  /**
   * Fetch the agent's matrix ID
   * 
   * @return
   */
  String getMatrixId()
  {
    // Once non-empty, the cached id is kept even if a later login stores a different one; reset()
    // followed by getInstance() picks up the new value.
    if (TextUtils.isEmpty(matrixId)) {
      matrixId = BaseApplication.getSharedPreferences().getString("matrixId", "");
    }
    return matrixId;
  }


  /**
   * Retrieves the autos emails
   * 
   * @param appendId
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public List<String> getAutoEmails(String appendId) throws AldeVexException, IOException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.getSearchResults(MatrixHttpApi.SearchType.AUTO_EMAILS, appendId).getResultList();
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      return api.getSearchResults(MatrixHttpApi.SearchType.AUTO_EMAILS, appendId).getResultList();
    }
  }


  /**
   * The cart contents for a general cart
   * 
   * @param appendId
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public List<String> getCartContents(String appendId) throws AldeVexException, IOException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.getCartContents(MatrixHttpApi.SearchType.CART_CONTENTS, appendId, getMatrixId()).getResultList();
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      return api.getCartContents(MatrixHttpApi.SearchType.CART_CONTENTS, appendId, getMatrixId()).getResultList();
    }
  }


  /**
   * The cart contents for a contact
   * 
   * @param appendId
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public List<String> getContactCartContents(String appendId) throws AldeVexException, IOException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.getSearchResults(MatrixHttpApi.SearchType.CART_CONTENTS_FOR_CONTACT, appendId).getResultList();
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      return api.getSearchResults(MatrixHttpApi.SearchType.CART_CONTENTS_FOR_CONTACT, appendId).getResultList();
    }
  }


  /**
   * The carts for an agent
   * 
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public List<MraCartInfo> getCarts(HomeAnnotation typeIndicator) throws AldeVexException, IOException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      // Log in again before requesting the carts
      reauthenticate(api);
      
      return api.getCarts(getMatrixId(), typeIndicator).getResultList();
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      return api.getCarts(getMatrixId(), typeIndicator).getResultList();
    }
  }


  /**
   * Retrieves the contact model object
   * 
   * @param contactId
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public MatrixContact getContact(String contactId) throws AldeVexException, IOException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.getContact(contactId);
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      return api.getContact(contactId);
    }
  }


  /**
   * Retrieves a list of contact favorites
   * 
   * @param appendId
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public List<String> getContactFavorites(String appendId) throws AldeVexException, IOException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.getSearchResults(MatrixHttpApi.SearchType.CONTACT_FAVORITES, appendId).getResultList();
    } catch (AldeVexException e) {
      // retryAfterAuthFailure never returns false, so the else branch is not reached.
      if (retryAfterAuthFailure(api, e)) {
        return api.getSearchResults(MatrixHttpApi.SearchType.CONTACT_FAVORITES, appendId).getResultList();
      } else {
        throw e;
      }
    }
  }


  /**
   * Retrieves a list of contact possibilities
   * 
   * @param appendId
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public List<String> getContactPossibilities(String appendId) throws AldeVexException, IOException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.getSearchResults(MatrixHttpApi.SearchType.CONTACT_POSSIBILITIES, appendId).getResultList();
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      return api.getSearchResults(MatrixHttpApi.SearchType.CONTACT_POSSIBILITIES, appendId).getResultList();
    }
  }


  /**
   * Retrieves the list of listing keys from a saved search
   * 
   * @param appendId
   * @return
   * @throws AldeVexException
   * @throws IOException
   */
  public List<String> getSavedSearchResults(String appendId) throws AldeVexException, IOException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.getSearchResults(MatrixHttpApi.SearchType.SAVED_SEARCH, appendId).getResultList();
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      return api.getSearchResults(MatrixHttpApi.SearchType.SAVED_SEARCH, appendId).getResultList();
    }
  }
  
  
  public List<IMraContact> getContacts() throws AldeVexException, IOException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.getContacts(getMatrixId()).getResultList();
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      // Only one retry is made; a second failure propagates to the caller.
      return api.getContacts(getMatrixId()).getResultList();
    }
  }


  /**
   * A list of available saved searches
   * 
   * @return
   * @throws IOException
   * @throws AldeVexException
   */
  public List<SavedSearch> getSavedSearches() throws IOException, AldeVexException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.getSavedSearches(getMatrixId()).getResultList();
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      return api.getSavedSearches(getMatrixId()).getResultList();
    }
  }
  
  /**
   * Updates an existing contact
   * 
   * @param contactId
   * @param firstName
   * @param lastName
   * @param email
   * @param phoneHome
   * @param phoneOffice
   * @param phoneMobile
   * @return
   * @throws IOException
   * @throws AldeVexException
   */
  public MatrixContact updateContact(String contactId, String firstName, String lastName, String email,
      String phoneHome, String phoneOffice, String phoneMobile) throws IOException, AldeVexException
  {
    MatrixHttpApi api = new MatrixHttpApi();
    try {
      return api.updateContact(contactId, firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
    } catch (AldeVexException e) {
      retryAfterAuthFailure(api, e);

      return api.updateContact(contactId, firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
    }
  }
}
