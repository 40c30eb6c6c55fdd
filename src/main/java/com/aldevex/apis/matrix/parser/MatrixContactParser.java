/*
 * Turns contact JSON into MatrixContact objects. parse binds the scalar fields with Gson, then
 * walks the same JSON as a tree to build cart totals, auto emails and saved searches, attaching
 * each through a setter. parseContacts reads a Contacts array, binds each element with Gson alone,
 * so those contacts keep null lists, and sorts the result with the last-name comparator. Both
 * catch and log every exception: parse then returns null or a partly filled contact, and
 * parseContacts the contacts bound before the failure.
 */
package com.aldevex.apis.matrix.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.apis.savelisting.ContactLastNameComparator;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import timber.log.Timber;

public class MatrixContactParser implements ResponseParser<MatrixContact> {
    /**
     * Always yields three entries in the order ContactCart, Favorite, Possibility, all tagged with
     * the contact's ID; a missing ID throws before any entry is built.
     */
    private List<MraCartInfo> parseCarts(JsonObject contactObj) {
        List<MraCartInfo> list = new ArrayList<>();
        String contactId = contactObj.getAsJsonPrimitive("ID").getAsString();
        int count = 0;

        if (contactObj.has("TotalInCart")) {
            JsonPrimitive jsonEle = contactObj.getAsJsonPrimitive("TotalInCart");
            if (jsonEle != null) {
                count = jsonEle.getAsInt();
            }
        }

        list.add(new MraCartInfo(contactId, count, MraCartInfo.CartType.ContactCart));

        // a missing total keeps the previous count
        if (contactObj.has("TotalFavorites")) {
            JsonPrimitive jsonEle = contactObj.getAsJsonPrimitive("TotalFavorites");
            if (jsonEle != null) {
                count = jsonEle.getAsInt();
            }
        }

        // With TotalInCart 5 and no TotalFavorites, the Favorite entry also gets 5; with no totals
        // at all, all three get 0.
        list.add(new MraCartInfo(contactId, count, MraCartInfo.CartType.Favorite));

        if (contactObj.has("TotalPossibilities")) {
            JsonPrimitive jsonEle = contactObj.getAsJsonPrimitive("TotalPossibilities");
            if (jsonEle != null) {
                count = jsonEle.getAsInt();
            }
        }

        list.add(new MraCartInfo(contactId, count, MraCartInfo.CartType.Possibility));

        return list;
    }

    /**
     * Each element needs ID and Subject; one lacking either throws out of this method, so no
     * auto-email list is set for the contact. The count of -1 marks these entries as not carrying
     * a total.
     */
    private List<MraCartInfo> parseAutoEmails(JsonObject contactObj) {
        List<MraCartInfo> list = new ArrayList<>();

        if (contactObj.has("AutoEmails")) {
            JsonArray emails = contactObj.getAsJsonArray("AutoEmails");
            for (int i=0; i<emails.size(); i++) {
                JsonElement email = emails.get(i);
                if (email != null) {
                    JsonObject emailObj = email.getAsJsonObject();
                    if (emailObj != null) {
                        String emailId = emailObj.getAsJsonPrimitive("ID").getAsString();
                        String subject = emailObj.getAsJsonPrimitive("Subject").getAsString();
                        list.add(new MraCartInfo(emailId, subject, -1, MraCartInfo.CartType.AutoEmail));
                    }
                }
            }
        }

        return list;
    }

    /**
     * Mirrors parseAutoEmails but reads Name instead of Subject and tags entries as SavedSearch; a
     * missing ID or Name aborts the whole list.
     */
    private List<MraCartInfo> parseSavedSearches(JsonObject contactObj) {
        List<MraCartInfo> list = new ArrayList<>();

        if (contactObj.has("SavedSearches")) {
            JsonArray savedSearches = contactObj.getAsJsonArray("SavedSearches");
            for (int i=0; i<savedSearches.size(); i++) {
                JsonElement search = savedSearches.get(i);
                if (search != null) {
                    JsonObject searchObj = search.getAsJsonObject();
                    if (searchObj != null) {
                        String searchId = searchObj.getAsJsonPrimitive("ID").getAsString();
                        String name = searchObj.getAsJsonPrimitive("Name").getAsString();
                        list.add(new MraCartInfo(searchId, name, -1, MraCartInfo.CartType.SavedSearch));
                    }
                }
            }
        }

        return list;
    }

    @Override
	public MatrixContact parse(InputStream in) {
		MatrixContact contact = null;
		try {
			String json = ApiManager.readStream(in);
			Timber.d("Json: " + json);

            // The JSON is parsed twice: once into a tree for the list helpers and once by Gson
            // below for the annotated fields.
            JsonObject rootObj = new JsonParser().parse(json).getAsJsonObject();
            Gson gson = new GsonBuilder().create();
			contact = gson.fromJson(json, MatrixContact.class);
            // Setters run in this order, so a failure in one helper leaves it and every later list
            // null while earlier ones stay set.
            contact.setCarts(parseCarts(rootObj));
            contact.setAutoEmails(parseAutoEmails(rootObj));
            contact.setSavedSearches(parseSavedSearches(rootObj));
		} catch (Exception ex) {
			Timber.e("Error converting JSON to contact", ex);
		}
		return contact;
	}

    public ApiTypeResultList<IMraContact> parseContacts(InputStream in) {
        ArrayList<IMraContact> contactList = new ArrayList<>();
        try {
            String json = ApiManager.readStream(in);
            Timber.d("Json: " + json);
            JsonObject obj = new JsonParser().parse(json).getAsJsonObject();

            // A missing Contacts key makes get return null and throw, which the catch turns into
            // an empty result.
            JsonArray contacts = obj.get("Contacts").getAsJsonArray();


            Gson gson = new GsonBuilder().create();

            for (int i=0; i<contacts.size(); i++) {
                Timber.d("Json "+ i + ": " + contacts.get(i).toString());
                MatrixContact contact = gson.fromJson(contacts.get(i), MatrixContact.class);
                contactList.add(contact);
            }
        } catch (Exception ex) {
            Timber.e("Error converting JSON to contact", ex);
        }
        // Sorting runs even after a failure, so a partial list still comes back ordered by last
        // name.
        Collections.sort(contactList, new ContactLastNameComparator());
        return new ApiTypeResultList<>(contactList);
    }
}
