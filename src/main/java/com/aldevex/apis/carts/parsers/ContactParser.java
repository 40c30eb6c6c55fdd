/*
 * Turns contact JSON into ParagonContact objects. parseContact reads one entry's value object;
 * parseContacts applies it to each element of a contacts array and sorts the result by last name;
 * parse handles a body holding a single entry. The primary email, the primary phone and a filtered
 * cart list are copied onto each contact. Failures are logged rather than thrown from
 * parseContacts and parse.
 */
package com.aldevex.apis.carts.parsers;

import android.text.TextUtils;

import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.paragon.models.ParagonContact;
import com.aldevex.apis.savelisting.ContactLastNameComparator;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Get Contact information, including list of carts
 *  v2_contacts/{customer_short_code}/list
 */
public class ContactParser implements ResponseParser<ParagonContact> {

    public ContactParser() {}



    /**
     * Expects an object with a nested value object. getJSONObject and getInt throw JSONException
     * when value or a numeric id is missing, and the callers catch that. Names use optString, so a
     * missing name becomes an empty string instead of an error.
     */
    private ParagonContact parseContact(JSONObject contact) throws JSONException {
        JSONObject value = contact.getJSONObject("value");
        int id = value.getInt("id");
        String firstName = value.optString("firstname");
        String lastName = value.optString("lastname");
        ParagonContact result = new ParagonContact(id, firstName, lastName);

        // Only entries flagged as primary are used; a later primary entry replaces an earlier one.
        JSONArray emailList = value.optJSONArray("email");
        if(emailList!=null) {
            for(int ii=0; ii<emailList.length(); ++ii) {
                JSONObject emailEntry = emailList.getJSONObject(ii);
                boolean isPrimary = emailEntry.optBoolean("primary", false);
                if(isPrimary) {
                    result.setEmail(emailEntry.optString("email"));
                }
            }
        }

        // Phone follows the same rule as email: only primary entries count, and the last one wins.
        JSONArray phoneList = value.optJSONArray("phone");
        if(phoneList!=null) {
            for(int ii=0; ii<phoneList.length(); ++ii) {
                JSONObject phoneEntry = phoneList.getJSONObject(ii);
                boolean isPrimary = phoneEntry.optBoolean("primary", false);
                if(isPrimary) {
                    result.setPrimaryPhone(phoneEntry.optString("phone"));
                }
            }
        }

        // When the key is absent, setCarts is not called at all. When it is present, a list is
        // always set, even if every entry was filtered out and the list is empty.
        JSONArray cartsList = value.optJSONArray("carts");
        if(cartsList!=null) {
            List<MraCartInfo> carts = new ArrayList<>();
            for(int ii=0; ii<cartsList.length(); ++ii) {
                JSONObject oneCart = cartsList.getJSONObject(ii);
                String cartId = oneCart.optString("id");
                String cartName = oneCart.optString("name");
                // Entries lacking either an id or a name are dropped; for example, a cart with id
                // 7 and no name is skipped.
                if(!TextUtils.isEmpty(cartId) && !TextUtils.isEmpty(cartName)) {
                    MraCartInfo cart = new MraCartInfo(cartId, cartName, -1);
                    carts.add(cart);
                }
            }
            result.setCarts(carts);
        }
        return result;
    }

    public ApiTypeResultList<IMraContact> parseContacts(InputStream stream) {
        // This read sits outside the try, so anything readStream throws is not caught here.
        String json = ApiManager.readStream(stream); // convert to string
        List<IMraContact> models = new ArrayList<>();
        try {
            JSONObject results = new JSONObject(json);
            JSONArray contacts = results.getJSONArray("contacts");
            // A bad entry stops the loop, and the contacts parsed before it are kept.
            for(int ii=0; ii<contacts.length(); ++ii) {
                JSONObject jsonObj = contacts.getJSONObject(ii);
                models.add(parseContact(jsonObj));
            }
        } catch (Exception e) {
            Timber.e("Error converting JSON to contact", e);
        }
        // Sorting runs even after a parse error, so a partial list is still ordered by last name.
        Collections.sort(models, new ContactLastNameComparator());
        return new ApiTypeResultList<IMraContact>(models);
    }


    /**
     * Unlike parseContacts, a failure here yields null. The body must be a single entry with value
     * at its top level.
     */
    @Override public ParagonContact parse(InputStream stream) {
        try {
            String json = ApiManager.readStream(stream);
            JSONObject contact = new JSONObject(json);
            return parseContact(contact);
        } catch (Exception e) {
            Timber.e("Error converting JSON to contact", e);
        }
        return null;
    }
}
