/*
 * Carries an agent's subscription state as returned from the server, with every flag kept as its
 * raw string and turned into a boolean only when queried. Separately, static helpers keep whether
 * a trial is active, and the trial email, in the application's shared preferences, so that state
 * outlives any single instance. Instances cross component boundaries as a Parcelable, writing and
 * reading the nine string fields in one fixed order.
 */
package com.aldevex.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.BaseApplication;

public class AgentSubscription
	extends ResponseBase
	implements Parcelable
{

	private String first_name = "";
	public String getFirstName() { return first_name; }
	public void setFirstName(String firstName) { this.first_name = firstName; }

	private String last_name = "";
	public String getLastName() { return last_name; }
	public void setLastName(String lastName) { this.last_name = lastName; }

	private String username = "";
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }

	private String email_address = "";
	public String getEmailAddress() { return email_address; }
	public void setEmailAddress(String emailAddress) { this.email_address = emailAddress; }

	private String trial = "";
	public void setTrial(String trial) { this.trial = trial; }
	/**
	 * True only for the exact string "1"; "0", "true", an empty string or null all count as false,
	 * and the same rule holds for the three flags below.
	 */
	public boolean hasTrial() { return "1".equals(this.trial); }

	private String trial_expired = "";
	public void setTrialExpired(String trialExpired) { this.trial_expired = trialExpired; }
	public boolean hasTrialExpired() { return "1".equals(this.trial_expired); }

	private String subscription = "";
	public void setSubscription(String subscription) { this.subscription = subscription; }
	public boolean hasSubscription() { return "1".equals(this.subscription); }

	private String paying_member = "";
	public void setPayingMember(String payingMember) { this.paying_member = payingMember; }
	public boolean isAPayingMember() { return "1".equals(this.paying_member); }

	private String error = "";
	public void setError(String error) { this.error = error; }
	/**
	 * Decided by an exact, case-sensitive match on the server error text; any other message, or
	 * none, means no trial needs starting.
	 */
	public boolean needsToStartTrial() { return "User does not exist".equals(this.error); }

	public static boolean isTrialActive()
	{
		// Reads the shared preference and falls back to false when the key has never been written.
		return BaseApplication.getSharedPreferences().getBoolean("trialIsActive", false);
	}

	public static void setTrialStatus(boolean isTrialActive)
	{
		SharedPreferences.Editor sharedPreferencesEditor = BaseApplication.getSharedPreferences().edit();
		sharedPreferencesEditor.putBoolean("trialIsActive", isTrialActive);
		// apply() updates the in-memory preferences at once and saves to disk in the background,
		// so a following isTrialActive call already sees the new value.
		sharedPreferencesEditor.apply();
	}

	public static String getTrialEmail()
	{
		// Returns an empty string, not null, when no trial email has been saved.
		return BaseApplication.getSharedPreferences().getString("trialEmail", "");
	}

	public static void setTrialEmail(String trialEmail)
	{
		SharedPreferences.Editor sharedPreferencesEditor = BaseApplication.getSharedPreferences().edit();
		sharedPreferencesEditor.putString("trialEmail", trialEmail);
		sharedPreferencesEditor.apply();
	}

	@Override
	public String toString()
	{
		return "first_name: " + this.first_name +
		       "\nlast_name: " + this.last_name +
		       "\nusername: " + this.username +
		       "\nemail_address: " + this.email_address +
		       "\ntrial: " + this.trial +
		       "\ntrial_expired: " + this.trial_expired +
		       "\nsubscription: " + this.subscription +
		       "\npaying_member: " + this.paying_member +
		       "\nerror: " + this.error;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes the fields of this into the Parcel.
	 * @param dest Parcel to write fields into.
	 * @param flags Describes how this is returned.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This order must match the reads in the Parcel constructor, since a Parcel carries no
		// field names; a new field has to go at the same position in both.
		dest.writeString(this.first_name);
		dest.writeString(this.last_name);
		dest.writeString(this.username);
		dest.writeString(this.email_address);
		dest.writeString(this.trial);
		dest.writeString(this.trial_expired);
		dest.writeString(this.subscription);
		dest.writeString(this.paying_member);
		dest.writeString(this.error);
	}

	public AgentSubscription(Parcel parcel)
	{
		// Read order mirrors writeToParcel exactly; a field written as null comes back as null,
		// not as the empty default.
		this.first_name = parcel.readString();
		this.last_name = parcel.readString();
		this.username = parcel.readString();
		this.email_address = parcel.readString();
		this.trial = parcel.readString();
		this.trial_expired = parcel.readString();
		this.subscription = parcel.readString();
		this.paying_member = parcel.readString();
		this.error = parcel.readString();
	}

	public static final Parcelable.Creator<AgentSubscription> CREATOR = new Parcelable.Creator<AgentSubscription>()
	{
		@Override
		public AgentSubscription createFromParcel(Parcel source)
		{
			return new AgentSubscription(source);
		}

		@Override
		public AgentSubscription[] newArray(int size)
		{
			return new AgentSubscription[size];
		}
	};

	public AgentSubscription()
	{
		// Resets every field to empty, matching the field initializers, so every flag check and
		// needsToStartTrial return false on a fresh instance.
		this.first_name = "";
		this.last_name = "";
		this.username = "";
		this.email_address = "";
		this.trial = "";
		this.trial_expired = "";
		this.subscription = "";
		this.paying_member = "";
		this.error = "";
	}
}
