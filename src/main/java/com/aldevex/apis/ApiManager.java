/*
 * Routes agent login, contact, cart and saved-search operations to the Matrix, Paragon or MRA
 * backend, using flags read once from BrandConfig when the singleton is built. Many routing
 * methods first call checkSession, which throws UnauthorizedException when the last login is too
 * old. Each router then tries its backends in a fixed order and returns null, or only logs, when
 * no branch handles the request. Some operations call MraApiService directly after a stricter
 * timeout check. Static helpers cover MD5 hex hashing, word capitalization, stream reading and
 * mapping exceptions to message ids.
 */
package com.aldevex.apis;

import android.text.TextUtils;

import com.aldevex.StringIds;
import com.aldevex.apis.carts.CartContactApi;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.apis.matrix.MatrixHttpApi;
import com.aldevex.apis.matrix.MatrixRetryApi;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.login.crypto.MlsCredentialStore;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

/**
 * Class is Non-OO in design. However uses if statements to craft focused where business specific logic is maintained.
 * Callers delegate to this class, which routes each operation to the Matrix, Paragon or MRA API depending on which
 * one the brand configuration enables.
 */
public class ApiManager {

    /**
     * Created by getInstance on first use and cleared by resetInstance; a new instance re-reads
     * the BrandConfig flags.
     */
    private static ApiManager instance;
    private boolean matrixApiEnabled;
    private boolean paragonApiEnabled;
    private boolean mraApiEnabled;
    /**
     * Held only for callers through setContact and getContact; no routing method reads it.
     */
    private IMraContact contact;

    /**
     * Flags are read only here, so config changes take effect only after resetInstance. Matrix
     * counts as enabled whenever mraMatrixApiRoot is non-null. If several flags are true, each
     * router uses its first matching branch.
     */
    protected ApiManager() {
        BrandConfig config = BrandConfig.getInstance();
        mraApiEnabled = config.getBoolean("mraApiEnabled");
        paragonApiEnabled = config.getBoolean("mraParagonApiEnabled");
        matrixApiEnabled = config.getString("mraMatrixApiRoot") != null;
    }

    /**
     * Hashes the ISO-8859-1 bytes of the password; toHex turns the 16-byte digest into 32
     * lowercase hex characters.
     */
    public static String md5Hash(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(password.getBytes("iso-8859-1"));
        return toHex(md.digest());
    }

    /**
     * The next getInstance call builds a fresh ApiManager from the current config. References
     * already held keep their old flags.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Null or empty input gives an empty string, and a single word only gets its first letter
     * upper-cased. Otherwise the input is split on single spaces, and each non-empty piece is
     * capitalized and rejoined with one space. For example, "new york" becomes "New York".
     */
    public static String capitalizeWords(String s) {
        if (TextUtils.isEmpty(s))
            return "";

        if (!s.contains(" "))
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);

        String delim = " ";
        String[] ss = s.split(delim);

        String newString = "";
        for (String word : ss) {
            if (word.length() > 1)
                newString += (Character.toUpperCase(word.charAt(0)) + word.substring(1)) + " ";
            else if (word.length() == 1)
                newString += (Character.toUpperCase(word.charAt(0))) + " ";
        }
        // Strips the space added after the last word. The > 1 guard leaves an empty result, such
        // as one from an input of only spaces, untouched.
        return newString.length() > 1 ? newString.substring(0, newString.length() - 1) : newString;
    }

    // Reads all lines of the stream and joins them without line separators.
    public static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // A read error is only printed, and the method still returns the lines read before the
            // failure.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b is sign-extended to int before the shift, so the & 0x0f is required. For b = -81
            // (0xAF) this yields 10 and 15, written as "af".
            sb.append(hex((b >>> 4) & 0x0f));
            sb.append(hex(b & 0x0f));
        }
        return sb.toString();
    }

    /**
     * Maps 0-9 to '0'-'9' and 10-15 to 'a'-'f', e.g. 12 gives 'c'; toHex only passes values 0-15.
     */
    private static char hex(int i) {
        if (0 <= i && i <= 9)
            return (char) ('0' + i);
        else
            return (char) ('a' + i - 10);
    }

    /**
     * Returns -1 for any other exception. Two cases map to error_unauthorized: an
     * UnauthorizedException, including the one checkTimeout throws, and an AldeVexException whose
     * message contains "401 Authorization Required".
     */
    public static int getErrorCode(Exception ex) {
        int messageId = -1;
        if (ex instanceof UnauthorizedException)
            messageId = StringIds.error_unauthorized;
        else if (ex instanceof AldeVexException
                && ex.getMessage().contains("401 Authorization Required"))
            messageId = StringIds.error_unauthorized;
        return messageId;
    }

    public List<SavedSearch> getSavedSearches() throws Exception {
        checkSession();
        if (matrixApiEnabled) {
            MatrixRetryApi matrix = MatrixRetryApi.getInstance();
            return matrix.getSavedSearches();
        } else if (paragonApiEnabled) {
            CartContactApi cartContact = CartContactApi.getInstance2();
            return cartContact.getSavedSearches();
        } else if (mraApiEnabled) {
            return MraApiService.getInstance().getSavedSearches();
        }
        return null;
    }

    /**
     * isMatrixReady, isMatrixApi, isMatrixConfigured, isMatrixOnly and isMatrixActive all return
     * this same flag.
     */
    public boolean isMatrixReady() {
        return matrixApiEnabled;
    }

    public boolean isMatrixApi() {
        return matrixApiEnabled;
    }

    public static ApiManager getInstance() {
        if (instance == null)
            instance = new ApiManager();
        return instance;
    }

    public boolean isMraApiEnabled() {
        return mraApiEnabled;
    }

    /**
     * Runs no session check. Matrix and Paragon use newly constructed API objects and MRA uses the
     * shared service; returns null when no flag is set.
     */
    public AgentInfo getAgentInfo(String username, String password) throws IOException, AldeVexException {
        if (matrixApiEnabled) {
            MatrixHttpApi api = new MatrixHttpApi();
            return api.login(username, password);
        } else if (paragonApiEnabled) {
            CartContactApi contactApi = new CartContactApi();
            return contactApi.loginAgent(username, password);
        } else if (mraApiEnabled) {
            return MraApiService.getInstance().loginAgent(username, password);
        }
        return null;
    }

    /**
     * Only applies the timeout check with bound 4. It throws UnauthorizedException if that bound
     * is exceeded and otherwise returns without contacting any backend.
     */
    public void verifyAccess(String email, String password) throws Exception {
        checkTimeout(4);
    }

    public void setContact(IMraContact contact) {
        this.contact = contact;
    }

    /**
     * True when any of the three flags is set; hasRemoteApi and hasContactApi below leave Paragon
     * out.
     */
    public boolean isApiAvailable() {
        return matrixApiEnabled || mraApiEnabled || paragonApiEnabled;
    }

    /**
     * Passes a null key to editContact, which selects the create path.
     */
    public IMraContact createContact(String firstName, String lastName, String description, String cellPhone,
            String workPhone, String email) throws Exception {
        return editContact(null, firstName, lastName, description, cellPhone, workPhone, email);
    }

    /**
     * On Matrix, a non-empty contactId adds the listing to that contact's cart; otherwise it goes
     * to the general cart cartId. Paragon only logs, and MRA adds the listing without using cartId
     * or contactId.
     */
    public void addToCart(HomeAnnotation annotation, String listingId, String contactId, String cartId)
            throws Exception {
        if (matrixApiEnabled) {
            MatrixRetryApi matrix = MatrixRetryApi.getInstance();
            if (!TextUtils.isEmpty(contactId)) {
                matrix.addContactCartItem(contactId, cartId, listingId);
            } else {
                matrix.addGeneralCartItem(cartId, listingId);
            }
        } else if (paragonApiEnabled) {
            Timber.e("Paragon does not allow adding to carts");
        } else if (mraApiEnabled) {
            MraApiService.getInstance().addListingToCart(listingId);
        }
    }

    /**
     * Uploads through MraApiService whichever flag is set, after the bound-4 timeout check.
     */
    public void updateContact(String photoName, String contactId, Map<String, String> params) throws Exception {
        checkTimeout(4);
        MraApiService.getInstance().uploadImage(contactId, photoName, params);
    }

    public boolean isMatrixConfigured() {
        return matrixApiEnabled;
    }

    public boolean hasRemoteApi() {
        return matrixApiEnabled || mraApiEnabled;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean hasContactApi() {
        return matrixApiEnabled || mraApiEnabled;
    }

    public boolean isMatrixOnly() {
        return matrixApiEnabled;
    }

    /**
     * Uses a bound of 24 * 7 = 168, looser than the 4 passed by verifyAccess, saveSearch and the
     * other direct MRA calls.
     */
    protected void checkSession() throws UnauthorizedException {
        checkTimeout(24 * 7);
    }

    /**
     * MlsCredentialStore performs the age test and defines the unit of expectedTime. Throwing
     * stops callers before any backend call.
     */
    protected void checkTimeout(long expectedTime) throws UnauthorizedException {
        if (MlsCredentialStore.isLastLoginOlderThanDefault(expectedTime))
            throw new UnauthorizedException("Authentication Timeout");
    }

    public boolean isMatrixActive() {
        return matrixApiEnabled;
    }

    /**
     * No backend deletes contacts. After the session check, each branch only logs and the call
     * returns normally.
     */
    public void deleteContact(String key) throws Exception {
        checkSession();
        if (matrixApiEnabled) {
            Timber.e("Matrix doesn't support deleting contacts");
        } else if (paragonApiEnabled) {
            Timber.e("Paragon doesn't support deleting contacts");
        } else if (mraApiEnabled) {
            Timber.e("MRA API doesn't support deleting contacts");
        }
    }

    /**
     * Posts through the error-reporting MRA call, while updateSavedSearch uses plain postJson;
     * neither consults the backend flags.
     */
    public void saveSearch(String url, Map<String, String> params) throws Exception {
        checkTimeout(4);
        MraApiService.getInstance().postJsonReportingErrors(url, params);
    }

    /**
     * A null or empty contactKey creates a contact and any other key updates it, on Matrix or MRA.
     * Paragon only logs and, like the no-flag case, returns null.
     */
    public IMraContact editContact(String contactKey, String firstName, String lastName, String description,
            String cellPhone, String workPhone, String email) throws Exception {
        checkSession();
        boolean emptyKey = TextUtils.isEmpty(contactKey);
        if (matrixApiEnabled) {
            MatrixRetryApi matrix = MatrixRetryApi.getInstance();
            if (emptyKey)
                return matrix.createContact(firstName, lastName, description, cellPhone, workPhone, email);
            else
                return matrix.updateContact(contactKey, firstName, lastName, description, cellPhone, workPhone, email);
        } else if (paragonApiEnabled) {
            Timber.e("Paragon doesn't support editing contacts");
        } else if (mraApiEnabled) {
            MraApiService service = MraApiService.getInstance();
            if (emptyKey)
                return service.addContact(firstName, lastName, description, cellPhone, workPhone, email);
            else
                return service.updateContact(contactKey, firstName, lastName, description, cellPhone, workPhone, email);
        }
        return null;
    }

    public void updateSavedSearch(String url, Map<String, String> params) throws Exception {
        checkTimeout(4);
        MraApiService.getInstance().postJson(url, params);
    }

    public List<MraCartInfo> getCarts(HomeAnnotation annotation) throws Exception {
        checkSession();
        if (matrixApiEnabled) {
            MatrixRetryApi matrix = MatrixRetryApi.getInstance();
            return matrix.getCarts(annotation);
        } else if (paragonApiEnabled) {
            CartContactApi cartContact = CartContactApi.getInstance2();
            return cartContact.getCarts();
        } else if (mraApiEnabled) {
            return MraApiService.getInstance().getCarts();
        }
        return null;
    }

    /**
     * Tests Paragon before Matrix, and runs no session check. Paragon attaches carts to the given
     * contact and returns that same object. Matrix refetches the contact by id and returns the new
     * object, and otherwise the input comes back unchanged.
     */
    public IMraContact saveContact(IMraContact contact) throws Exception {
        if (paragonApiEnabled) {
            CartContactApi cartContact = CartContactApi.getInstance2();
            cartContact.attachCarts(contact);
            return contact;
        } else if (matrixApiEnabled) {
            MatrixRetryApi matrix = MatrixRetryApi.getInstance();
            return matrix.getContact(contact.getId());
        }
        return contact;
    }

    public List<IMraContact> getContacts() throws Exception {
        checkSession();
        if (matrixApiEnabled) {
            MatrixRetryApi matrix = MatrixRetryApi.getInstance();
            // Copies the Matrix result into a new list of IMraContact.
            return new ArrayList<>(matrix.getContacts());
        } else if (paragonApiEnabled) {
            CartContactApi cartContact = CartContactApi.getInstance2();
            return cartContact.getContacts();
        } else if (mraApiEnabled) {
            return MraApiService.getInstance().getContacts();
        }
        return null;
    }

    /**
     * Dispatches on both backend and CartType. Matrix has a call for each type and falls back to
     * getCartContents. Paragon returns null for Favorite, Possibility and AutoEmail. MRA only
     * distinguishes SavedSearch and returns the general cart contents for every other type,
     * regardless of id.
     */
    public List<String> getCartIds(MraCartInfo cart) throws Exception {
        String id = cart.getId();
        if (matrixApiEnabled) {
            MatrixRetryApi matrix = MatrixRetryApi.getInstance();
            switch (cart.getCartType()) {
            case Favorite:
                return matrix.getContactFavorites(id);

            case ContactCart:
                return matrix.getContactCartContents(id);

            case SavedSearch:
                return matrix.getSavedSearchResults(id);

            case Possibility:
                return matrix.getContactPossibilities(id);

            case AutoEmail:
                return matrix.getAutoEmails(id);

            default:
                return matrix.getCartContents(cart.getId());
            }
        } else if (paragonApiEnabled) {
            CartContactApi cartContact = CartContactApi.getInstance2();
            switch (cart.getCartType()) {
            case Favorite:
            case Possibility:
            case AutoEmail:
                break;

            case SavedSearch:
                return cartContact.getSavedSearchResults(id);

            case Other:
            case ContactCart:
                return cartContact.getCartContents(id);
            }
        } else if (mraApiEnabled && isMraApiEnabled()) {
            MraApiService mraApi = MraApiService.getInstance();
            switch (cart.getCartType()) {
            case SavedSearch:
                return mraApi.getSavedSearchResults(id);

            default:
                return mraApi.getGeneralCartContents();
            }
        }
        return null;
    }

    public PhotoOptions getPhotoOptions(String listingKey) throws Exception {
        checkTimeout(4);
        return MraApiService.getInstance().getPhotoOptions(listingKey);
    }

    public IMraContact getContact() {
        return contact;
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isLegacy() {
        return false;
    }
}
