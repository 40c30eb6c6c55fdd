/*
 * Builds endpoint URLs for carts, contacts and saved searches from mlsApiUrl and
 * customerShortCode, fetches them through the inherited getModel, getModelWithParams and getStream
 * calls, and hands each response to a matching parser from the parsers package. The methods that
 * go through getModel replace a null parsed result with an empty list, so their callers get a list
 * back. One shared instance is handed out by getInstance2.
 */
package com.aldevex.apis.carts;

import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.carts.parsers.CartListParser;
import com.aldevex.apis.carts.parsers.ContactParser;
import com.aldevex.apis.carts.parsers.ListingIdListParser;
import com.aldevex.apis.carts.parsers.SavedSearchListParser;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.apis.paragon.models.ParagonContact;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cart, contact and saved search calls on top of MraApiService.
 */
public class CartContactApi extends MraApiService {
    private static CartContactApi instance2;


    /**
     * Creates the instance on the first call only; every later call returns that same object, so
     * whatever it inherits is shared by all callers.
     */
    public static CartContactApi getInstance2() {
        if(instance2==null) {
            instance2 = new CartContactApi();
        }
        return instance2;
    }



    @Override public List<MraCartInfo> getCarts() throws AldeVexException, IOException {
        String url = mlsApiUrl+"v2_carts/"+customerShortCode+"/list";
        ApiTypeResultList<MraCartInfo> result = getModel(url, new CartListParser());
        if(result!=null) {
            return result.getResultList();
        } else {
            return new ArrayList<MraCartInfo>();
        }
    }

    /**
     * Reads the raw stream and parses it here instead of going through getModel. parseContacts
     * always builds a new result object, so no null check is needed, and the contacts come back
     * sorted by last name.
     */
    @Override public List<IMraContact> getContacts() throws AldeVexException, IOException {
        String url = mlsApiUrl+"v2_contacts/"+customerShortCode+"/list";
        InputStream stream = getStream(url);
        ApiTypeResultList<IMraContact> models = new ContactParser().parseContacts(stream);
        return models.getResultList();
    }

    /**
     * The id is appended to the path as given. The response has the same listing_ids shape as cart
     * contents, so ListingIdListParser serves both.
     */
    @Override public List<String> getSavedSearchResults(String id) throws AldeVexException, IOException {
        String url = mlsApiUrl+"v2_saved_searches/"+customerShortCode+"/results/"+ id;
        ApiTypeResultList<String> result = getModel(url, new ListingIdListParser());
        if(result!=null) {
            return result.getResultList();
        } else {
            return new ArrayList<>();
        }
    }

    @Override public List<SavedSearch> getSavedSearches() throws AldeVexException, IOException {
        String url = mlsApiUrl+"v2_saved_searches/"+customerShortCode+"/list";
        ApiTypeResultList<SavedSearch> result = getModel(url, new SavedSearchListParser());
        if(result!=null) {
            return result.getResultList();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the listing ids held in one cart, or an empty list when getModel yields null.
     */
    public List<String> getCartContents(String cartId) throws AldeVexException, IOException {
        String url = mlsApiUrl+"v2_carts/"+customerShortCode+"/contents/"+cartId;
        ApiTypeResultList<String> result = getModel(url, new ListingIdListParser());
        if(result!=null) {
            return result.getResultList();
        } else {
            return new ArrayList<>();
        }
    }


    /**
     * Loads the carts of the given contact from v2_carts/{customer_short_code}/list
     * and sets them on it. Only Paragon contacts are handled; others are returned unchanged.
     */
    public IMraContact attachCarts(IMraContact contact) throws AldeVexException, IOException {
        // This is the same list endpoint as getCarts; the contact filter is sent as a request
        // parameter rather than in the path.
        String url = mlsApiUrl+"v2_carts/"+customerShortCode+"/list";


        if(contact instanceof ParagonContact) {
            // The contact's id is sent under the key contact, so the request returns only that
            // contact's carts.
            Map<String,String> params = new HashMap();
            params.put("contact", contact.getId());
            ApiTypeResultList<MraCartInfo> result = getModelWithParams(url, params, new CartListParser());
            // A null result leaves whatever carts the contact already held unchanged.
            if(result!=null) {
                ((ParagonContact)contact).setCarts(result.getResultList());
            }
        }
        return contact;
    }

}
