/*
 * Describes one partner ad by id, link and image URL, with a request URL set afterwards through
 * setRequestUrl.
 */
package com.aldevex.apis.mra.model;

import android.text.TextUtils;

import com.aldevex.models.ResponseBase;

public class PartnerAd extends ResponseBase {
	private String mId;
	private String mLink;
	private String mImageUrl;
	private int mPri;
	private String mRequestUrl;

	public PartnerAd(String id, String linkUrl, String imgUrl, int pri) {
		mId = id;
		mLink = linkUrl;
		mImageUrl = imgUrl;
		mPri = pri;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public String getLink() {
		return mLink;
	}

	public String getRequestUrl() {
		return mRequestUrl;
	}

	/**
	 * An ad counts as valid only when its image URL is neither null nor the empty string; the link
	 * is not checked.
	 */
	public boolean isValid() {
		return mImageUrl != null && !TextUtils.isEmpty(mImageUrl);
	}
	
	public void setRequestUrl(String url) {
		mRequestUrl = url;
	}
}
