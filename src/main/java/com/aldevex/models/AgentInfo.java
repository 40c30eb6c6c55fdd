/*
 * Holds an agent's account and profile details as plain fields with getters and setters, and
 * renders them as a multi-line text dump. Both constructors set the text fields that toString
 * prints to empty strings rather than null. Session id, error message, numeric agent id, search
 * context, UUID and API token stay null until set. The MLS id list starts empty and is handed out
 * and replaced directly, so changes a caller makes through getMlsIds show up in this object and in
 * its toString output.
 */
package com.aldevex.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for agent info results.
 */
public class AgentInfo
    extends ResponseBase
{
    /**
     * Kept apart from the m-prefixed fields and never printed by toString; only its own getter and
     * setter touch it.
     */
    private String phpSessionId;
    private String mErrorMessage;
    private String mAgentId;
    private String mFirstName;
    private String mLastName;
    private String mDoingBusinessAsName;
    private String mEmailAddress;
    /**
     * Primitive, so it reads false when never set; the Boolean accessors box and unbox it.
     */
    private boolean mCanSendAsSelf;
    private String mStatus;
    private String mCssUser;
    private String mUsername;
    private String mSource;
    private String mRole;
    private String mNumericAgentId;
    private String mSearchContext;
    /**
     * Defaults to 0 and is not part of the toString output.
     */
    private int brandedUserCount;
    /**
     * Starts as an empty list rather than null, so toString can iterate it on a fresh instance
     * without a null check.
     */
    private List<StringHolder> mMlsIds = new ArrayList<>();
    private String mUuid;
    private String mApiToken;

    public AgentInfo()
    {
        // Agent id defaults to the string "0" rather than empty, so a blank instance still prints
        // "AgentId: 0".
        this.mAgentId = "0";
        this.mFirstName = "";
        this.mLastName = "";
        this.mDoingBusinessAsName = "";
        this.mEmailAddress = "";
        this.mCanSendAsSelf = false;
        this.mStatus = "";
        this.mCssUser = "";
        this.mUsername = "";
        this.mSource = "";
        this.mRole = "";
    }

    public AgentInfo(String agentId, String firstName, String lastName, String doingBusinessAsName, String emailAddress, boolean canSendAsSelf)
    {
        // Identity fields are taken from the caller as given, including null; status, CSS user,
        // username, source and role are still set to empty strings below.
        this.mAgentId = agentId;
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mDoingBusinessAsName = doingBusinessAsName;
        this.mEmailAddress = emailAddress;
        this.mCanSendAsSelf = canSendAsSelf;
        this.mStatus = "";
        this.mCssUser = "";
        this.mUsername = "";
        this.mSource = "";
        this.mRole = "";
    }

    public String getUuid()
    {
        return this.mUuid;
    }

    public void setUuid(String uuid)
    {
        this.mUuid = uuid;
    }

    public String getApiToken()
    {
        return this.mApiToken;
    }

    public void setApiToken(String apiToken)
    {
        this.mApiToken = apiToken;
    }

    public String getAgentID()
    {
        return this.mAgentId;
    }

    public void setAgentID(String agentId)
    {
        this.mAgentId = agentId;
    }

    public String getFirstName()
    {
        return this.mFirstName;
    }

    public void setFirstName(String firstName)
    {
        this.mFirstName = firstName;
    }

    public String getLastName()
    {
        return this.mLastName;
    }

    public void setLastName(String lastName)
    {
        this.mLastName = lastName;
    }

    public String getDoingBusinessAsName()
    {
        return this.mDoingBusinessAsName;
    }

    public void setDoingBusinessAsName(String doingBusinessAsName)
    {
        this.mDoingBusinessAsName = doingBusinessAsName;
    }

    public String getEmailAddress()
    {
        return this.mEmailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.mEmailAddress = emailAddress;
    }

    public List<StringHolder> getMlsIds()
    {
        return this.mMlsIds;
    }

    public void setMlsIds(List<StringHolder> mlsIds)
    {
        // Stores the caller's list itself, not a copy; toString later walks it and calls getValue
        // on each entry.
        this.mMlsIds = mlsIds;
    }

    public Boolean getCanSendAsSelf()
    {
        return this.mCanSendAsSelf;
    }

    public void setCanSendAsSelf(Boolean canSendAsSelf)
    {
        // The argument is unboxed into the primitive field, so passing null throws a
        // NullPointerException.
        this.mCanSendAsSelf = canSendAsSelf;
    }

    public String getStatus()
    {
        return this.mStatus;
    }

    public void setStatus(String status)
    {
        this.mStatus = status;
    }

    public String getCssUser()
    {
        return this.mCssUser;
    }

    public void setCssUser(String cssUser)
    {
        this.mCssUser = cssUser;
    }

    public String getUsername()
    {
        return this.mUsername;
    }

    public void setUsername(String username)
    {
        this.mUsername = username;
    }

    public String getSource()
    {
        return this.mSource;
    }

    public void setSource(String source)
    {
        this.mSource = source;
    }

    public String getPhpSessionId()
    {
        return this.phpSessionId;
    }

    public void setPhpSessionId(String phpSessionId)
    {
        this.phpSessionId = phpSessionId;
    }

    public String getErrorMessage()
    {
        return this.mErrorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.mErrorMessage = errorMessage;
    }

    public String getNumericAgentId()
    {
        return this.mNumericAgentId;
    }

    public void setNumericAgentId(String numericAgentId)
    {
        this.mNumericAgentId = numericAgentId;
    }

    public String getRole()
    {
        return this.mRole;
    }

    public void setRole(String role)
    {
        this.mRole = role;
    }

    public String getSearchContext()
    {
        return this.mSearchContext;
    }

    public void setSearchContext(String searchContext)
    {
        this.mSearchContext = searchContext;
    }

    
    public int getBrandedUserCount() {
    	return brandedUserCount;
    }
 
    public void setBrandedUserCount(int val) {
    	this.brandedUserCount = val;
    }
    
    @Override
    public String toString()
    {
        // Builds the bracketed id list by appending each value followed by a comma and space, so
        // ids "A" and "B" give "[A, B, ]" and an empty list gives "[]".
        StringBuilder mlsIds = new StringBuilder();
        mlsIds.append("[");
        for (StringHolder mlsId : this.mMlsIds)
        {
            mlsIds.append(mlsId.getValue()).append(", ");
        }
        mlsIds.append("]");

        // Each field gets its own line with a leading newline; unset nullable fields such as the
        // numeric agent id and search context print as "null".
        return "\nAgentId: " + this.mAgentId +
               "\nNumeric Agent Id: " + this.mNumericAgentId +
               "\nFirstName: " + this.mFirstName +
               "\nLastName: " + this.mLastName +
               "\nDoingBusinessAsName: " + this.mDoingBusinessAsName +
               "\nEmailAddress: " + this.mEmailAddress +
               "\nCanSendAsSelf: " + this.mCanSendAsSelf +
               "\nStatus: " + this.mStatus +
               "\nCssUser: " + this.mCssUser +
               "\nUsername: " + this.mUsername +
               "\nSource: " + this.mSource +
               "\nRole: " + this.mRole +
               "\nSearch Context: " + this.mSearchContext +
               "\nMlsId: " + mlsIds.toString();
    }


}
