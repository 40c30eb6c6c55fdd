/*
 * Gathers what a photo editor screen needs: the current photos, the rules for the title and
 * description fields, the action strings for add, edit, delete and rearrange, and an optional
 * confirmation dialog with two buttons. Each can* check is true only when its action string is
 * non-empty, and the dialog counts as required only when both its title and message are non-empty.
 * The whole object, nested photos and fields included, travels through a Parcel in one fixed field
 * order.
 */
package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.models.ResponseBase;

import java.util.ArrayList;
import java.util.List;

public class PhotoOptions extends ResponseBase implements Parcelable {
	List<MraPhoto> photoList;
	PhotoField titleField;
	PhotoField descField;
	String addAction;
	String editAction;
	String deleteAction;
	String rearrangeAction;
	String dialogTitle;
	String dialogMessage;
	// first is the button value, second its title
	Pair<String, String> dialogButton1;
	Pair<String, String> dialogButton2;

	public PhotoOptions(List<MraPhoto> photoList, PhotoField titleField, PhotoField descField) {
		this.photoList = photoList;
		this.titleField = titleField;
		this.descField = descField;
	}
	
	public boolean canAdd() {
		return !TextUtils.isEmpty(getAddAction());
	}
	
	public boolean canDelete() {
		return !TextUtils.isEmpty(getDeleteAction());
	}
	
	public boolean canEdit() {
		return !TextUtils.isEmpty(getEditAction());
	}
	
	public boolean canRearrange() {
		return !TextUtils.isEmpty(getRearrangeAction());
	}
	
	public String getAddAction() {
		return addAction;
	}
	
	public String getDeleteAction() {
		return deleteAction;
	}

	public PhotoField getDescField() {
		return descField;
	}
	
	public String getDialogButtonTitle1() {
		return dialogButton1.second;
	}
	
	public String getDialogButtonTitle2() {
		return dialogButton2.second;
	}
	
	public String getDialogButtonValue1() {
		return dialogButton1.first;
	}
	
	public String getDialogButtonValue2() {
		return dialogButton2.first;
	}
	
	public String getDialogMessage() {
		return dialogMessage;
	}
	
	public String getDialogTitle() {
		return dialogTitle;
	}
	
	public String getEditAction() {
		return editAction;
	}
	
	public List<MraPhoto> getPhotoList() {
		return photoList;
	}
	
	public String getRearrangeAction() {
		return rearrangeAction;
	}
	
	public PhotoField getTitleField() {
		return titleField;
	}
	
	public boolean isConfirmationDialogRequired() {
		return !TextUtils.isEmpty(dialogTitle) && !TextUtils.isEmpty(dialogMessage);
	}
	
	/**
	 * Returns false when no description field was given, so a null field means optional.
	 */
	public boolean isDescriptionRequired() {
		return descField != null && descField.isRequired();
	}
	
	public boolean isTitleRequired() {
		return titleField != null && titleField.isRequired();
	}
	
	public void setAddAction(String action) {
		addAction = action;
	}
	
	public void setDeleteAction(String action) {
		deleteAction = action;
	}

	/**
	 * Stores the button as (value, title), the order the getters and writeToParcel expect.
	 */
	public void setDialogButton1(String value, String title) {
		dialogButton1 = Pair.create(value, title);
	}
	
	public void setDialogButton2(String value, String title) {
		dialogButton2 = Pair.create(value, title);
	}
	
	public void setDialogMessage(String message) {
		dialogMessage = message;
	}
	
	public void setDialogTitle(String title) {
		dialogTitle = title;
	}
	
	public void setEditAction(String action) {
		editAction = action;
	}

	public void setRearrangeAction(String action) {
		rearrangeAction = action;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The photo count is written first so the reader knows how many parcelables to read back;
		// each photo is written through its own writeToParcel.
		dest.writeInt(photoList.size());
		for (MraPhoto photo : photoList) {
			dest.writeParcelable(photo, flags);
		}
		
		dest.writeParcelable(titleField, flags);
		dest.writeParcelable(descField, flags);
		dest.writeString(addAction);
		dest.writeString(editAction);
		dest.writeString(deleteAction);
		dest.writeString(rearrangeAction);
		
		dest.writeString(dialogTitle);
		dest.writeString(dialogMessage);
		// Each button goes out as two strings, value then title, with nulls for an unset button so
		// the number of strings stays fixed.
		dest.writeString(dialogButton1 != null ? dialogButton1.first : null);
		dest.writeString(dialogButton1 != null ? dialogButton1.second : null);
		dest.writeString(dialogButton2 != null ? dialogButton2.first : null);
		dest.writeString(dialogButton2 != null ? dialogButton2.second : null);
	}

	public static final Parcelable.Creator<PhotoOptions> CREATOR = new Parcelable.Creator<PhotoOptions>() {
		public PhotoOptions createFromParcel(Parcel in) {
			return new PhotoOptions(in);
		}

		public PhotoOptions[] newArray(int size) {
			return new PhotoOptions[size];
		}
	};

	PhotoOptions(Parcel in) {
		// Null entries read back from the parcel are skipped, so the list can come out shorter
		// than the written count.
		photoList = new ArrayList<MraPhoto>();
		int photoCount = in.readInt();
		for (int i = 0; i < photoCount; i++) {
			MraPhoto photo = in.readParcelable(MraPhoto.class.getClassLoader());
			if (photo != null) {
				photoList.add(photo);
			}
		}
		
		// The class loader of the nested type lets readParcelable find its CREATOR; a field
		// written as null reads back as null.
		titleField = in.readParcelable(PhotoField.class.getClassLoader());
		descField = in.readParcelable(PhotoField.class.getClassLoader());
		addAction = in.readString();
		editAction = in.readString();
		deleteAction = in.readString();
		rearrangeAction = in.readString();
		
		dialogTitle = in.readString();
		dialogMessage = in.readString();
		
		// A button is restored only when both value and title are non-empty; otherwise it stays
		// null, so a button set with an empty value or title does not survive the round trip.
		String value1 = in.readString();
		String title1 = in.readString();		
		if (!TextUtils.isEmpty(value1) && !TextUtils.isEmpty(title1)) {
			dialogButton1 = Pair.create(value1, title1);
		}
		
		String value2 = in.readString();
		String title2 = in.readString();		
		if (!TextUtils.isEmpty(value2) && !TextUtils.isEmpty(title2)) {
			dialogButton2 = Pair.create(value2, title2);
		}
	}
}
