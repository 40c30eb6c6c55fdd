/*
 * Parses photo options: the existing images, the rules for the title and description fields, the
 * allowed actions and the upload dialog text. parse builds the photos and both fields first and
 * constructs PhotoOptions from them. It then lets parseActions and parseUploadDialog fill in the
 * rest of that object. Any exception is logged. A failure before construction yields null, while a
 * failure in the last two steps returns a partly filled object.
 */
package com.aldevex.apis.autocomplete;

import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.apis.ApiManager;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoField;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.http.ResponseParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class PhotoOptionsParser implements ResponseParser<PhotoOptions> {

	public PhotoOptionsParser() {
		
	}

	@Override
	public PhotoOptions parse(InputStream stream) {
		PhotoOptions options = null;
		try {
			String jsonString = ApiManager.readStream(stream);
			JSONObject json = new JSONObject(jsonString);
			List<MraPhoto> photos = parsePhotos(json);
			PhotoField titleField = parseTitleField(json);
			PhotoField descField = parseDescriptionField(json);
			// The object is built only after both fields parse, so options is still null if the
			// photos or fields fail.
			options = new PhotoOptions(photos, titleField, descField);
			parseActions(json, options);
			parseUploadDialog(json, options);
		} catch (Exception e) {
			Timber.e("Error converting JSON to IMraPhoto", e);
		}
		return options;
	}
	
	/**
	 * Each action is stored as sent, or as an empty string when its key is missing. With no
	 * actions object, nothing is set.
	 */
	PhotoOptions parseActions(JSONObject object, PhotoOptions options) throws JSONException {
		if(object.has("actions")) {
			JSONObject actions = object.getJSONObject("actions");
			options.setAddAction(actions.optString("add"));
			options.setEditAction(actions.optString("edit"));
			options.setDeleteAction(actions.optString("delete"));
			options.setRearrangeAction(actions.optString("rearrange"));
		}
		return options;
	}

	/**
	 * fields is required even when there is no description, because getJSONObject throws without
	 * it. The description is built as freeform with no picklist, and its limit defaults to 0.
	 */
	PhotoField parseDescriptionField(JSONObject object) throws JSONException {
		JSONObject fields = object.getJSONObject("fields");
		if(fields.has("description")) {
			JSONObject desc = fields.getJSONObject("description");
			String name = desc.getString("name");
			int limit = desc.optInt("limit");
			boolean required = desc.optBoolean("required", false);
			return new PhotoField(name, true, limit, required, null);
		}
		return null;
	}

	/**
	 * When upload-dialog is present, title, message, button1 and button2 are all required. Each
	 * pair in a button object whose key and value are both non-empty is passed to that button's
	 * setter in iteration order.
	 */
	PhotoOptions parseUploadDialog(JSONObject object, PhotoOptions options) throws JSONException {
		if(object.has("upload-dialog")) {
			JSONObject dialog = object.getJSONObject("upload-dialog");
			options.setDialogTitle(dialog.getString("title"));
			options.setDialogMessage(dialog.getString("message"));
			JSONObject buttonObj = dialog.getJSONObject("button1");
			for(Iterator<String> i = buttonObj.keys() ; i.hasNext() ; ) {
				String key = i.next();
				String value = buttonObj.optString(key);
				if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
					options.setDialogButton1(key, value);
			}
			buttonObj = dialog.getJSONObject("button2");
			for(Iterator<String> i = buttonObj.keys() ; i.hasNext() ; ) {
				String key = i.next();
				String value = buttonObj.optString(key);
				if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
					options.setDialogButton2(key, value);
			}
		}
		return options;
	}
	
	/**
	 * Each image must have an id and a url. The url is passed twice to MraPhoto, and a title or
	 * description that reads as the text "null" becomes empty.
	 */
	List<MraPhoto> parsePhotos(JSONObject object) throws JSONException {
		List<MraPhoto> photos = new ArrayList<MraPhoto>();
		if(object.has("images")) {
			JSONArray photoArray = object.getJSONArray("images");
			JSONObject photo;
			for(int i = 0 ; i < photoArray.length() ; ++i) {
				photo = photoArray.getJSONObject(i);
				String id = photo.getString("id");
				String url = photo.getString("url");
				String title = "";
				if(photo.has("title")) {
					title = photo.getString("title");
					if(title.equals("null"))
						title = "";
				}
				String desc = "";
				if(photo.has("description")) {
					desc = photo.getString("description");
					if(desc.equals("null"))
						desc = "";
				}
				photos.add(new MraPhoto(id, url, url, title, desc));
			}
		}
		return photos;
	}
	
	/**
	 * A title field that is present requires a name and a picklist. Each picklist object adds all
	 * of its pairs where both key and value are non-empty, so {"a":"A","b":""} adds only (a, A).
	 */
	PhotoField parseTitleField(JSONObject object) throws JSONException {
		JSONObject fields = object.getJSONObject("fields");
		if(fields.has("title")) {
			JSONObject title = fields.getJSONObject("title");
			String name = title.getString("name");
			int limit = title.optInt("limit");
			boolean required = title.optBoolean("required", false);
			boolean allowFreeform = title.optBoolean("allow-freeform", false);
			JSONArray picklist = title.getJSONArray("picklist");
			List<Pair<String, String>> list = new ArrayList<Pair<String,String>>();
			JSONObject pickObject;
			for(int i = 0 ; i < picklist.length() ; ++i) {
				pickObject = picklist.getJSONObject(i);
				if(pickObject != null) {
					for(Iterator<String> j = pickObject.keys() ; j.hasNext() ; ) {
						String key = j.next();
						String value = pickObject.optString(key);
						if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
							list.add(Pair.create(key, value));
					}
				}
			}
			return new PhotoField(name, allowFreeform, limit, required, list);
		}
		return null;
	}

}
