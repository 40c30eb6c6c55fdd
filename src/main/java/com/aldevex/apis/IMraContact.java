/*
 * Parcelable contact contract returned by ApiManager's backends, exposing id, names, email,
 * phones, attached carts and object lists selected by Type.
 */
package com.aldevex.apis;

import android.os.Parcelable;

import java.util.List;

public interface IMraContact extends Parcelable {

  String getId();
  
  String getFirstName();
  String getLastName();
  String getDisplayName();

  String getEmailAddress();
  String getOfficePhone();  
  String getCellPhone();
  String getPrimaryPhone();

  List<MraCartInfo> getCarts();
  
  enum Type {AutoEmails, SavedSearches};
  
  <T> List<T> getObjects(Type autoEmails);
}
