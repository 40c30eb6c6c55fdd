/*
 * Maps a profile-edit response from JSON through Gson field names, and answers which dialog to
 * show and whether the returned profile should replace local values.
 */
package com.aldevex.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class EditProfileData
		extends ResponseBase
{

	public static final String STATUS_SUCCESS = "success";

	@SerializedName("status")
	private String status;

	@SerializedName("error")
	private String errorMessage;

	@SerializedName("success")
	private String successMessage;

	@SerializedName("first_name")
	private String firstName;

	@SerializedName("last_name")
	private String lastName;

	@SerializedName("office_name")
	private String officeName;

	@SerializedName("phone_number")
	private String phoneNumber;

	@SerializedName("email_address")
	private String emailAddress;

	@SerializedName("photo_url")
	private String photoUrl;

	@SerializedName("photo_height")
	private String photoHeight;

	@SerializedName("photo_width")
	private String photoWidth;


	public String getEmailAddress()
	{
		return emailAddress;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getOfficeName()
	{
		return officeName;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public String getPhotoHeight()
	{
		return photoHeight;
	}

	public String getPhotoUrl()
	{
		return photoUrl;
	}

	public String getPhotoWidth()
	{
		return photoWidth;
	}

	public String getStatus()
	{
		return status;
	}

	public String getSuccessMessage()
	{
		return successMessage;
	}

	/**
	 * True only when all five text profile fields came back non-null; the photo URL and sizes are
	 * not required, and an empty string still counts as present.
	 */
	public boolean shouldUpdateLocalValues(){
		return firstName != null &&
				lastName != null &&
				officeName != null &&
				phoneNumber != null &&
				emailAddress != null;
	}

	/**
	 * An error dialog needs a failed status and a non-empty error message; a failed response with
	 * no message shows neither dialog.
	 */
	public boolean showErrorDialog()
	{
		return !wasSuccessful() && !TextUtils.isEmpty(errorMessage);
	}

	public boolean showSuccessDialog()
	{
		return wasSuccessful() && !TextUtils.isEmpty(successMessage);
	}

	public boolean wasSuccessful()
	{
		// Case-insensitive, so "SUCCESS" also counts; a missing status is null, and
		// equalsIgnoreCase returns false for it.
		return STATUS_SUCCESS.equalsIgnoreCase(status);
	}
}
