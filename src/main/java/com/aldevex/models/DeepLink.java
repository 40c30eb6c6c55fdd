/*
 * Turns an in-app link string into a known path type plus a map of query parameters, or builds a
 * listing-detail link from a chat property. String parsing first URL-decodes the whole link. It
 * then takes the path between "://" and "?" and splits the query on "&" and "=". The result is
 * Parcelable: it writes the host, the path type name, and then a count followed by key and value
 * pairs.
 */
package com.aldevex.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.chat.models.ChatProperty;

import java.util.HashMap;
import java.util.Map;

public class DeepLink
		implements Parcelable
{

	/**
	 * Gives "listing/detail?mls_num=", the fixed start of a listing-detail link before the listing
	 * number.
	 */
	static final public String listingDetailPrefix = PathType.ListingDetail.path + "?mls_num=";

	public enum PathType
	{
		ChatConversation("chat/conversation"),
		ChatMessage("chat/message"),
		Launch("launch"),
		ListingDetail("listing/detail"),
		ListingSearch("listing/search"),
		Map("map"),
		Menu("menu"),
		ShareApp("menu/shareapp"),
		Tutorial("tutorial");

		final String path;

		PathType(String path)
		{
			this.path = path;
		}

		/**
		 * Needs an exact, case-sensitive match on the whole path; anything else, including a
		 * trailing slash, returns null.
		 */
		static PathType getTypeFromPath(String path)
		{
			for (PathType pathType : values())
			{
				if (pathType.path.equals(path))
				{
					return pathType;
				}
			}

			return null;
		}
	}

	private final String appHost;
	private final Map<String, String> params;
	private final PathType pathType;


	/**
	 * Starts with an empty parameter map so the factory can add parameters afterwards.
	 */
	private DeepLink(PathType pathType)
	{
		this.appHost = BaseApplication.getAppResources().getString(StringIds.deep_link_host);
		this.pathType = pathType;
		this.params = new HashMap<>();
	}

	public DeepLink(Uri uri)
	{
		this(uri.toString());
	}

	public DeepLink(String url)
	{
		String decodedUri = Uri.decode(url);
		this.appHost = BaseApplication.getAppResources().getString(StringIds.deep_link_host);
		this.pathType = parsePathType(decodedUri);
		this.params = parseParams(decodedUri);
	}

	static public DeepLink fromChatProperty(ChatProperty chatProperty)
	{
		DeepLink deepLink = new DeepLink(PathType.ListingDetail);
		deepLink.putParam("mls_num", chatProperty.getMlsId());

		// A listing id of -1 means none, so no mls_id parameter is added.
		if (chatProperty.getListingId() != -1)
		{
			deepLink.putParam("mls_id", "" + chatProperty.getListingId());
		}

		if (!TextUtils.isEmpty(chatProperty.getListingCategory()))
		{
			deepLink.putParam("short_code", chatProperty.getListingCategory());
		}

		// strip the "a:" prefix from the agent key
		if (!TextUtils.isEmpty(chatProperty.getAgentKey()))
		{
			// replaceFirst removes the first "a:" wherever it appears, so "a:42" becomes "42" and
			// a key without it is kept unchanged.
			deepLink.putParam("agent_id", chatProperty.getAgentKey().replaceFirst("a:", ""));
		}

		return deepLink;
	}

	private PathType parsePathType(String uriString)
	{
		// chop off the scheme
		int pathStart = uriString.indexOf("://");
		// Without a scheme the path is read from the start of the string; with one it starts three
		// characters past "://".
		pathStart = (pathStart == -1) ? 0 : pathStart + 3;

		// chop off the query params
		int queryStart = uriString.indexOf("?");
		String path = uriString.substring(pathStart, queryStart == -1 ? uriString.length() : queryStart);

		return PathType.getTypeFromPath(path);
	}

	private Map<String, String> parseParams(String uriString)
	{
		Map<String, String> updateParams = new HashMap<>();
		// One past the question mark, or 0 when the string has none.
		int paramsStartIndex = uriString.indexOf("?") + 1;

		if (paramsStartIndex > -1 && paramsStartIndex < uriString.length())
		{
			String params = uriString.substring(paramsStartIndex);
			String[] paramPairs = params.split("&");
			if (paramPairs.length > 0)
			{
				String[] tempParams;
				for (String param : paramPairs)
				{
					tempParams = param.split("=");
					// A pair with no "=" or with more than one is skipped, so "a=b=c" adds
					// nothing; a repeated key keeps its last value.
					if (tempParams.length == 2)
					{
						updateParams.put(tempParams[0], tempParams[1]);
					}
				}
			}
		}

		return updateParams;
	}

	public void putParam(String key, String value)
	{
		this.params.put(key, value);
	}

	public String getParam(String key)
	{
		return this.params.get(key);
	}

	public PathType getPathType(){
		return this.pathType;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.appHost);
		// The enum is stored by its constant name, or null for an unrecognised path, and restored
		// with valueOf, so the names written and read must match.
		dest.writeString(this.pathType == null ? null : this.pathType.name());

		// The count goes first so the Parcel constructor knows how many key and value pairs to
		// read back.
		dest.writeInt(params.size());
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
	}

	protected DeepLink(Parcel in)
	{
		this.appHost = in.readString();

		String _pathType = in.readString();
		this.pathType = _pathType == null ? null : PathType.valueOf(_pathType);

		this.params = new HashMap<>();
		int numParams = in.readInt();
		for (int i = 0; i < numParams; i++)
		{
			// Arguments are evaluated left to right, so the first string read is the key and the
			// second its value, matching the write order.
			this.params.put(in.readString(), in.readString());
		}
	}

	public static final Parcelable.Creator<DeepLink> CREATOR = new Parcelable.Creator<DeepLink>()
	{
		public DeepLink createFromParcel(Parcel source)
		{
			return new DeepLink(source);
		}

		public DeepLink[] newArray(int size)
		{
			return new DeepLink[size];
		}
	};

}
