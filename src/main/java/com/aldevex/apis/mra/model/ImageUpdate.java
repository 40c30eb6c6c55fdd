/*
 * Holds the outcome of one image update: success flag, transaction id, listing, sequence number
 * and any error messages collected through addErrorMessage.
 */
package com.aldevex.apis.mra.model;

import com.aldevex.models.ResponseBase;

import java.util.ArrayList;
import java.util.List;

public class ImageUpdate extends ResponseBase {

	private String mTransactionId;
	private boolean mSuccess;
	private List<String> mErrorMessages = new ArrayList<>();
	private String mListing;
	private int mSequence;
	
	public void addErrorMessage(String errorMessage) {
		mErrorMessages.add(errorMessage);
	}
	
	/**
	 * Joins the collected messages with a blank line between each, so ["a", "b"] gives "a\n\nb";
	 * with no messages it returns an empty string.
	 */
	public String getErrorMessage() {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<mErrorMessages.size(); i++) {
			if (i > 0) {
				sb.append("\n\n");
			}
			sb.append(mErrorMessages.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * Returns the live backing list, so changes made by the caller alter what getErrorMessage
	 * joins.
	 */
	public List<String> getErrorMessages() {
		return mErrorMessages;
	}
	
	public String getListing() {
		return mListing;
	}
	
	public int getSequence() {
		return mSequence;
	}
	
	public String getTransactionId() {
		return mTransactionId;
	}
	
	public boolean isSuccess() {
		return mSuccess;
	}
	
	public void setListing(String listing) {
		mListing = listing;
	}
	
	public void setSequence(int sequence) {
		mSequence = sequence;
	}
	
	public void setSuccess(boolean success) {
		mSuccess = success;
	}
	
	public void setTransactionId(String transactionId) {
		mTransactionId = transactionId;
	}
	
}
