/*
 * Models a chat participant: name parts, phone, social id, uuid, avatar and a map from label to
 * phone number. Identity uses the first non-empty value of normalized phone, then social id, then
 * uuid, and equals, hashCode and getIdentifier all follow that order. Names are split at the first
 * space, or formatted as a phone number when they look like one. Participants move through Parcels
 * in a fixed field order and through JSON with Gson.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldevex.util.PhoneUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChatParticipant implements Parcelable {

  protected int avatarResource;
  protected String avatarUrl;
  protected String email;
  protected String firstName;
  protected String lastName;
  protected String nickname;
  protected String phone;
  protected String uuid;
  protected String company;
  protected String sourceId;
  protected String socialId;
  protected Map<String, String> phoneLabels;

  protected boolean localUser;
  protected boolean visible = true;

  public static final Parcelable.Creator<ChatParticipant> CREATOR = new Parcelable.Creator<ChatParticipant>() {

    @Override
    public ChatParticipant createFromParcel(Parcel source) {

      // Field order must match writeToParcel exactly.
      int avatarResource = source.readInt();
      String uuid = source.readString();
      String firstName = source.readString();
      String lastName = source.readString();
      String socialId = source.readString();
      String phone = source.readString();
      String avatarUrl = source.readString();
      String sourceId = source.readString();
      String email = source.readString();
      String company = source.readString();
      String nickname = source.readString();

      Map<String, String> map = new HashMap<>();
      source.readMap(map, Map.class.getClassLoader());
      boolean isLocalUser = source.readInt() == 1 ? true : false;
      boolean isVisible = source.readInt() == 1;
      ChatParticipant participant;

      // An avatar resource of 0 means none was set, so the URL constructor is used. Either
      // constructor adds the phone under "Phone", and setPhoneLabels below replaces that with the
      // parceled map.
      if (avatarResource == 0) {
        participant = new ChatParticipant(uuid, firstName, lastName, socialId, phone, avatarUrl);
      } else {
        participant = new ChatParticipant(uuid, firstName, lastName, socialId, phone, avatarResource);
      }

      participant.setCompany(company);
      participant.setNickname(nickname);
      participant.setSourceId(sourceId);
      participant.setEmail(email);
      participant.setPhoneLabels(map);
      participant.setLocalUser(isLocalUser);
      participant.setVisible(isVisible);

      return participant;
    }

    @Override
    public ChatParticipant[] newArray(int size) {

      return new ChatParticipant[size];
    }
  };

  public ChatParticipant(String uuid, String name) {

    this(uuid, name, "");
  }

  /**
   * The five-argument call sets empty names, and then the name is split. For example, "Ann Marie
   * Lee" gives first "Ann" and last "Marie Lee".
   */
  public ChatParticipant(String uuid, String name, String phone) {

    this(uuid, name, "", "", phone);
    Pair<String, String> splitName = ChatParticipant.splitName(name);

    this.firstName = splitName.first;
    this.lastName = splitName.second;
  }

  public ChatParticipant(String uuid, String firstName, String lastName, int avatarResource) {

    this(uuid, firstName, lastName, "", "", avatarResource);
  }

  public ChatParticipant(String uuid, String firstName, String lastName, String socialId, String phone) {

    this(uuid, firstName, lastName, socialId, phone, "");
  }

  public ChatParticipant(String uuid, String firstName, String lastName, String socialId, String phone,
                         String avatarUrl) {

    this(uuid, firstName, lastName, socialId, phone, "", avatarUrl);
  }

  /**
   * Sets the fields and adds the phone to the label map, using "Phone" as the key when the label
   * is blank.
   */
  public ChatParticipant(String uuid, String firstName, String lastName, String socialId, String phone,
                         String label, String avatarUrl) {

    this.uuid = uuid;
    this.firstName = firstName;
    this.lastName = lastName;
    this.socialId = socialId;
    this.phone = phone;
    this.avatarUrl = avatarUrl;
    this.phoneLabels = new HashMap<>();

    addPhone(label, phone);
  }

  public ChatParticipant(String uuid, String firstName, String lastName, String socialId, String phone,
                         int avatarResource) {

    this.uuid = uuid;
    this.firstName = firstName;
    this.lastName = lastName;
    this.socialId = socialId;
    this.phone = phone;
    this.avatarResource = avatarResource;
    this.phoneLabels = new HashMap<>();

    addPhone("", phone);
  }

  /**
   * Splits at the first space only. "Ann" gives ("Ann", ""), and null or "" gives ("", "").
   */
  public static Pair<String, String> splitName(String rawName) {

    String firstName = "";
    String userLastName = "";

    if (!TextUtils.isEmpty(rawName)) {
      String[] parts = rawName.split(" ", 2);

      if (parts.length > 1) {

        firstName = parts[0];
        userLastName = parts[1];
      } else if (parts.length == 1) {

        firstName = parts[0];
      }
    }

    return new Pair<>(firstName, userLastName);
  }

  /**
   * Returns null when Gson throws JsonSyntaxException, after printing the stack trace.
   */
  public static ChatParticipant fromJson(String json) {

    ChatParticipant message = null;

    try {
      message = new Gson().fromJson(json, ChatParticipant.class);
    } catch (JsonSyntaxException ex) {
      ex.printStackTrace();
    }

    return message;
  }

  public static String toJson(ChatParticipant message) {

    return new Gson().toJson(message);
  }

  /**
   * The name splits into "New" and "Message", so getFullName returns "New Message" and
   * isTempMessage returns true.
   */
  public static ChatParticipant newTempParticipant() {

    return new ChatParticipant("TEMP_MESSAGE", "New Message");
  }
  /**
   * This method is meant for display in the chat screen. Returns the first name if there is one,
   * otherwise the phone if there is one, otherwise null.
   */
  public String getDisplayName(){

    String name = null;

    if (!TextUtils.isEmpty(firstName)) {
      name = firstName;
    } else if (!TextUtils.isEmpty(phone)) {
      name = phone;
    }

    return name;
  }

  public String getPhone() {

    return phone;
  }

  public String getUuid() {

    // Never returns null, so identity checks can call equals on the result.
    return uuid != null ? uuid : "";
  }

  public boolean isVisible() {

    return visible;
  }

  public boolean hasFullName() {

    // A first name that parses as a phone number does not count as a name. Otherwise both parts
    // must be non-empty.
    if (firstName == null) {
      return false;
    } else if (PhoneUtils.isValidPhoneNumber(firstName, false)) {
      return false;
    } else {
      return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName);
    }
  }

  public boolean isTempMessage() {
    return getUuid().equals("TEMP_MESSAGE") && getFullName().equals("New Message");
  }

  public boolean isLocalUser() {
    return localUser;
  }

  public boolean isSystem() {
    // Matches the same fixed identifier that ChatMessage.isSystemMessage checks.
    return "p:homespotter".equals(getIdentifier());
  }

  public void setEmail(String email) {

    this.email = email;
  }

  public void setCompany(String company) {

    this.company = company;
  }

  public void setAvatarResource(int resource) {

    avatarResource = resource;
  }

  public void setAvatarUrl(String url) {

    avatarUrl = url;
  }

  /**
   * An empty or null phone is ignored. A blank label is stored under "Phone", and a label already
   * in the map has its number replaced.
   */
  public void addPhone(String label, String phone) {

    if (phoneLabels != null && !TextUtils.isEmpty(phone)) {
      boolean stringIsEmpty = TextUtils.isEmpty(label.trim());
      phoneLabels.put(stringIsEmpty ? "Phone" : label, phone);
    }
  }

  public void setSocialId(String socialId) {

    this.socialId = socialId;
  }

  public String getEmail() {

    return email;
  }

  protected void setVisible(boolean visible) {
    this.visible = visible;
  }

  public String getCompany() {

    return company != null ? company : "";
  }

  /**
   * Visibility always follows the local-user flag.
   */
  public void setLocalUser(boolean localUser) {

    this.localUser = localUser;
    setVisible(localUser);
  }

  public int getAvatarResource() {

    return avatarResource;
  }

  public void setNickname(String nickname) {

    this.nickname = nickname;
  }

  @Override
  public boolean equals(Object o) {

    // A temp participant only matches another temp participant. Otherwise any one matching
    // non-empty key is enough: normalized phone, then social id, then uuid.
    if (o != null && o instanceof ChatParticipant) {
      if (isTempMessage()) {
        return isTempMessage() == ((ChatParticipant) o).isTempMessage();
      }
      if (!TextUtils.isEmpty(getNormalizedPhone()) && getNormalizedPhone().equals(((ChatParticipant) o).getNormalizedPhone())) {
        return true;
      }
      if (!TextUtils.isEmpty(getSocialId()) && getSocialId().equals(((ChatParticipant) o).getSocialId())) {
        return true;
      }
      if (!TextUtils.isEmpty(getUuid()) && getUuid().equals(((ChatParticipant) o).getUuid())) {
        return true;
      }
    }

    return false;
  }

  public String getAvatarUrl() {

    return avatarUrl != null ? avatarUrl : "";
  }

  public void setName(String name) {
    // A phone-like name is stored formatted as the first name with an empty last name. Any other
    // name is split at its first space.
    if (PhoneUtils.isValidPhoneNumber(name, false)) {
      firstName = PhoneUtils.formatPhoneNumber(name);
      lastName = "";
    } else {

      Pair<String, String> splitName = ChatParticipant.splitName(name);

      this.firstName = splitName.first;
      this.lastName = splitName.second;
    }


  }

  public String getSocialId() {

    return socialId;
  }

  public void setPhone(String phone) {

    this.phone = phone;
  }

  public String getInitials() {
    String userInitials = null;

    // Needs both names. "Ann" plus "Lee" gives "AL", and if either part is empty the result is
    // null.
    if (!TextUtils.isEmpty(this.firstName) && !TextUtils.isEmpty(this.lastName)) {
      userInitials = this.firstName.substring(0, 1) + this.lastName.substring(0, 1);
    }

    return userInitials;
  }

  /**
   * Copies the entries into the existing map rather than keeping the given map.
   */
  public void setPhoneLabels(Map<String, String> map) {

    if (phoneLabels != null) {
      phoneLabels.clear();
      phoneLabels.putAll(map);
    }
  }

  /**
   * Allow us to be added into a Collection or HashSet.
   */
  @Override
  public int hashCode() {
    // Uses the first non-empty key in the same order as equals, and -1 when none is set.
    if (!TextUtils.isEmpty(getNormalizedPhone())) {
      return getNormalizedPhone().hashCode();
    } else if (!TextUtils.isEmpty(getSocialId())) {
      return getSocialId().hashCode();
    } else if (!TextUtils.isEmpty(getUuid())) {
      return getUuid().hashCode();
    }
    return -1;
  }

  public void setSourceId(String sourceId) {

    this.sourceId = sourceId;
  }

  /**
   * Returns the normalized phone, social id or uuid, whichever is non-empty first, and "" when
   * none is set.
   */
  public String getIdentifier() {
    String phone = getNormalizedPhone();
    if (!TextUtils.isEmpty(phone)) {
      return phone;
    }

    String socialId = getSocialId();
    if (!TextUtils.isEmpty(socialId)) {
      return socialId;
    }

    String uuid = getUuid();
    if (!TextUtils.isEmpty(uuid)) {
      return uuid;
    }

    return "";
  }

  public void setUuid(String uuid) {

    this.uuid = uuid;
  }

  public String getNickname() {

    return nickname != null ? nickname : "";
  }

  private String getNormalizedPhone() {

    if (!TextUtils.isEmpty(phone)) {

      // Keeps only digits and dots, then adds a leading "1" when fewer than 11 characters remain.
      // For example, "(555) 123-4567" becomes "5551234567" and then "15551234567".
      String phoneNumber = phone.replaceAll("[^\\d.]", "");
      if (phoneNumber.length() < 11) {
        phoneNumber = "1" + phoneNumber;
      }

      return phoneNumber;
    }

    return "";
  }

  public String getFullName() {

    // Joins the two parts with a space and trims, so first "Ann" with last "" gives "Ann".
    return String.format("%s %s", firstName, lastName).trim();
  }

  public String getFormattedPhone() {

    return PhoneUtils.formatPhoneNumber(phone);
  }

  @Override
  public String toString() {

    return getFullName() + " (" + getNormalizedPhone() + ")";
  }

  @Override
  public int describeContents() {

    return 0;
  }

  public String getLabelForPhone() {
    return findLabelByValue(phone);
  }

  public String findLabelByValue(String val) {
    // Returns the key of the first entry whose value equals val, in HashMap iteration order, or ""
    // when nothing matches.
    for (Iterator<Map.Entry<String, String>> it = phoneLabels.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, String> entry = it.next();

      if (entry.getValue().equals(val)) {
        return String.valueOf(entry.getKey());
      }
    }

    return "";
  }

  public Map<String, String> getPhoneLabels() {

    return phoneLabels;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    dest.writeInt(avatarResource);
    dest.writeString(uuid);
    dest.writeString(firstName);
    dest.writeString(lastName);
    dest.writeString(socialId);
    dest.writeString(phone);

    dest.writeString(avatarUrl);
    dest.writeString(sourceId);
    dest.writeString(email);
    dest.writeString(company);
    dest.writeString(nickname);

    // Written after the scalar fields and before the two flags, which is the order
    // createFromParcel reads them.
    dest.writeMap(phoneLabels);
    dest.writeInt(localUser ? 1 : 0);
    dest.writeInt(visible ? 1 : 0);
  }

  public String getSourceId() {

    return sourceId;
  }

}
