/*
 * Models an agent profile: names, contact numbers, office, photo and logo sizes, branding colors
 * and flags. An Agent is built empty, from a flat map keyed "agent[...]", or from a Parcel. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. Flags stored
 * as strings count as set only when they equal "1", and many getters turn null into "".
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.config.BrandConfig;

import java.io.Serializable;
import java.util.Map;

public class Agent implements Serializable, Parcelable {
    /**
     * Changing this value makes previously serialized Agent objects unreadable.
     */
    private static final long   serialVersionUID = 6329457399379776232L;

	private String agent_id;
	private String mls_agent_id;
	private String first_name;
	private String last_name;
	private String email_address;
    private String primary_phone;
    private String cell_phone;
    private String office_id;
    private String city;
    private String state;
    private String office_full_name;
    private String office_phone;
	private String photo_url;
	private int photo_width;
	private int photo_height;
	private String mls_logo;
	private String logo_url;
	private int logo_width;
	private int logo_height;
	private String license_number;
	private String is_company;
	private String bg_color;
	private String header_color;
	private String header_text;
	private String text_color;
    private String url;
    private String phone;
	private String short_url;
    private String marketing_name;
	private String agent_website;
	private String enabled;
	private String is_office;
	private String app_dist;
	private String host_name;
	private boolean disable_idx;
    private String unbrand, move_branding_to;


    /**
     * The read order and read types (readInt for sizes, a byte for disable_idx) must match
     * writeToParcel exactly. A field added to one side must be added at the same position in the
     * other.
     */
    public Agent(Parcel in) {
    	agent_id = in.readString();
    	mls_agent_id = in.readString();
    	first_name = in.readString();
    	last_name = in.readString();
    	email_address = in.readString();
        primary_phone = in.readString();
    	cell_phone = in.readString();
        office_id = in.readString();
        city = in.readString();
        state = in.readString();
        office_full_name = in.readString();
        office_phone = in.readString();
    	photo_url = in.readString();
    	photo_width = in.readInt();
    	photo_height = in.readInt();
    	mls_logo = in.readString();
    	logo_url = in.readString();
    	logo_width = in.readInt();
    	logo_height = in.readInt();
    	license_number = in.readString();
    	is_company = in.readString();
    	bg_color = in.readString();
    	header_color = in.readString();
    	header_text = in.readString();
    	text_color = in.readString();
    	url = in.readString();
    	phone = in.readString();
    	short_url = in.readString();
    	marketing_name = in.readString();
    	agent_website = in.readString();
    	enabled = in.readString();
    	is_office = in.readString();
    	app_dist = in.readString();
    	host_name = in.readString();
    	// Byte 1 means true, and any other byte means false.
    	disable_idx = in.readByte() == 1 ? true : false;
    	unbrand = in.readString();
    	move_branding_to = in.readString();
    }

    public Agent() {
    }
    
	/**
	 * Only some fields come from the map. For example, primary_phone, cell_phone, the office
	 * fields, city, state, url, is_office, app_dist, unbrand and disable_idx stay null, 0 or
	 * false, so shouldUnbrand() is false for a map-built agent.
	 */
	public Agent(Map<String,String> map) {
    	this.agent_id = map.get("agent[agent_id]");
        this.mls_agent_id = map.get("agent[mls_agent_id]");

        //name
    	this.first_name = map.get("agent[first_name]");
    	this.last_name = map.get("agent[last_name]");
        this.marketing_name = map.get("agent[marketing_name]");

        //contact info
        this.email_address = map.get("agent[email_address]");
        // A brand flag picks the preferred number; if it is empty, the code tries primary, then
        // office. For example, with the flag off and no cell or primary value, phone ends up as
        // the office phone.
        if (BrandConfig.getInstance().getBoolean("mraAgentBrandUsePrimaryPhone")) {
            this.phone = map.get("agent[primary_phone]");
        } else {
            this.phone = map.get("agent[cell_phone]");
        }
        if (TextUtils.isEmpty(this.phone)) {
            this.phone = map.get("agent[primary_phone]");
        }
        if (TextUtils.isEmpty(this.phone)) {
            this.phone = map.get("agent[office_phone]");
        }

        //photo
    	this.photo_url = map.get("agent[photo_url]");
    	String pw = map.get("agent[photo_width]");
    	// A non-numeric size is swallowed and leaves the dimension at 0.
    	try { if (pw != null) this.photo_width = Integer.parseInt(pw); }catch(Exception e) {}
    	String ph = map.get("agent[photo_height]");
    	try { if (ph != null) this.photo_height = Integer.parseInt(ph); }catch(Exception e) {}
    	this.logo_url = map.get("agent[logo_url]");
    	String lw = map.get("agent[logo_width]");
    	try { if (lw != null) this.logo_width = Integer.parseInt(lw); }catch(Exception e) {}
    	String lh = map.get("agent[logo_height]");
    	try { if (lh != null) this.logo_height = Integer.parseInt(lh); }catch(Exception e) {}

    	//license #
    	this.license_number = map.get("agent[license_number]");
    	this.is_company = map.get("agent[is_company]");

    	//site config
    	this.header_color = map.get("agent[header_color]");
    	this.bg_color = map.get("agent[bg_color]");
    	this.text_color = map.get("agent[text_color]");
    	this.short_url = map.get("agent[short_url]");
    	this.agent_website = map.get("agent[agent_website]");
    	this.host_name = map.get("agent[host_name]");
    	this.enabled = map.get("agent[enabled]");
    }

    /**
     * Only the exact string "1" counts as true; null or any other text gives false.
     */
    public boolean appDist() {
    	return "1".equals(this.app_dist);
    }
    
    public String getAgentId() {
    	return this.agent_id;
    }

    public String getAgentWebsite() {
    	return this.agent_website;
    }

    public String getBgColor() {
    	return this.bg_color;
    }
    
    public String getCellPhone() {
    	return this.cell_phone == null ? "" : this.cell_phone;
    }

    public String getCity() {
        return this.city;
    }

    /**
     * The marketing name wins. Otherwise "Last, First" is used when both names are present; with
     * only one present, the empty-safe getters leave just that name, for example "Ann", or "" when
     * neither is set.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(marketing_name)) {
            return marketing_name;
        } else {
            if (!TextUtils.isEmpty(last_name) && !TextUtils.isEmpty(first_name)) {
                return String.format("%s, %s", getLastName(), getFirstName());
            } else {
                return String.format("%s%s", getFirstName(), getLastName());
            }
        }
    }

    public String getDisplayNameForDirectory() {
        // The brand flag can suppress the marketing name. The fallback "First Last" is trimmed, so
        // a missing first name yields just "Lee" rather than " Lee".
        if (!TextUtils.isEmpty(marketing_name) && !BrandConfig.getInstance().getBoolean("mraAgentDisableMarketingName")) {
            return marketing_name;
        } else {
            return String.format("%s %s", getFirstName(), getLastName()).trim();
        }
    }

    public String getEmail() {
    	return this.email_address == null ? "" : this.email_address;
    }
    
    public String getFirstName() {
    	return this.first_name == null ? "" : this.first_name;
    }
    
    public String getHeaderColor() {
    	return this.header_color;
    }
    
    public String getHeaderText() {
    	return this.header_text;
    }
    
    public String getHostName() {
    	return this.host_name;
    }
    
    public String getIsCompany() {
    	return this.is_company;
    }
    
    public String getLastName() {
    	return this.last_name == null ? "" : this.last_name;
    }
    
    public String getLicenseNumber() {
    	return this.license_number == null ? "" : this.license_number;
    }
    
    public int getLogoHeight() {
    	return this.logo_height;
    }
    
    public String getLogoUrl() {
    	return this.logo_url;
    }
    
    public int getLogoWidth() {
    	return this.logo_width;
    }

    public String getMlsAgentId() { return this.mls_agent_id; }

    public String getMlsLogoUrl() {
    	return this.mls_logo;
    }
    
    public String getMoveBrandingTo() {
    	return this.move_branding_to;
    }
    
    /**
     * Same fallback as getDisplayNameForDirectory, but the marketing name is used whatever the
     * brand flag says.
     */
    public String getName() {
        if (!TextUtils.isEmpty(marketing_name)) {
            return marketing_name;
        } else {
            return String.format("%s %s", getFirstName(), getLastName()).trim();
        }
    }

    public String getOfficeId() {
        return this.office_id;
    }

    public String getOfficeName() {
        return this.office_full_name == null ? "" : this.office_full_name;
    }

    public String getOfficePhone() {
        return this.office_phone == null ? "" : this.office_phone;
    }

    /**
     * Precedence is primary, cell, the merged phone, then office phone, giving "" if all are
     * empty. A map-built agent has no primary or cell value, so its merged phone is used.
     */
    public String getPhoneNumber() {
        if (!TextUtils.isEmpty(primary_phone)) {
            return primary_phone;
        } else if (!TextUtils.isEmpty(cell_phone)) {
            return cell_phone;
        } else if (!TextUtils.isEmpty(phone)) {
            return phone;
        } else {
            return getOfficePhone();
        }
    }

    public int getPhotoHeight() {
    	return this.photo_height;
    }
    
    public String getPhotoUrl() {
    	return this.photo_url;
    }

    public int getPhotoWidth() {
    	return this.photo_width;
    }

    public String getPrimaryPhone() {
        return this.primary_phone == null ? "" : this.primary_phone;
    }

    public String getShortUrl() {
    	return this.short_url;
    }

    public String getState() {
        return this.state;
    }

    public String getTextColor() {
    	return this.text_color;
    }

    public String getUrl() {
    	return this.url;
    }
    
    public boolean isAgentEnabled() {
    	return "1".equals(this.enabled);
    }
    
    public boolean isIdxDisabled() {
    	return this.disable_idx;
    }
    
    public boolean isOffice() {
    	return this.is_office != null && this.is_office.equals("1");
    }

    public boolean shouldUnbrand() {
    	return "1".equals(this.unbrand);
    }
    
    /**
     * Prints the raw fields, so unset ones appear as "null".
     */
    public String toString() {
    	return "agentId: " + this.agent_id + " firstName: " +  this.first_name + " lastName: " + this.last_name + " city: " + this.city; 
    }

	@Override
	public int describeContents() {
		// No file descriptors are held, so there are no special contents.
		return 0;
	}

    /**
     * Parcelable needs this static CREATOR to rebuild Agent objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Agent> CREATOR
            = new Parcelable.Creator<Agent>() {
        public Agent createFromParcel(Parcel in) {
            return new Agent(in);
        }

        public Agent[] newArray(int size) {
            return new Agent[size];
        }
    };

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order mirrors the Parcel constructor field by field; reordering either side
		// misassigns every later field.
		dest.writeString(this.agent_id);
		dest.writeString(this.mls_agent_id);
		dest.writeString(this.first_name);
		dest.writeString(this.last_name);
		dest.writeString(this.email_address);
        dest.writeString(this.primary_phone);
		dest.writeString(this.cell_phone);
        dest.writeString(this.office_id);
        dest.writeString(this.city);
        dest.writeString(this.state);
        dest.writeString(this.office_full_name);
        dest.writeString(this.office_phone);
		dest.writeString(this.photo_url);
		dest.writeInt(this.photo_width);
		dest.writeInt(this.photo_height);
		dest.writeString(this.mls_logo);
		dest.writeString(this.logo_url);
		dest.writeInt(this.logo_width);
		dest.writeInt(this.logo_height);
		dest.writeString(this.license_number);
		dest.writeString(this.is_company);
		dest.writeString(this.bg_color);
		dest.writeString(this.header_color);
		dest.writeString(this.header_text);
		dest.writeString(this.text_color);
		dest.writeString(this.url);
		dest.writeString(this.phone);
		dest.writeString(this.short_url);
		dest.writeString(this.marketing_name);
		dest.writeString(this.agent_website);
		dest.writeString(this.enabled);
		dest.writeString(this.is_office);
		dest.writeString(this.app_dist);
		dest.writeString(this.host_name);
		// The boolean is written as byte 1 or 0, matching the == 1 check on read.
		dest.writeByte(this.disable_idx ? (byte)1 : 0);
		dest.writeString(this.unbrand);
		dest.writeString(this.move_branding_to);
	}
}
