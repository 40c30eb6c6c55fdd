/*
 * Compares contacts by last name using String ordering and sends null contacts to the end.
 */
package com.aldevex.apis.savelisting;

import com.aldevex.apis.IMraContact;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders contacts by last name, with null contacts last.
 */
public class ContactLastNameComparator implements Comparator<IMraContact> {


    /**
     * Sorts the given list in place and returns that same list; for example, [null, Baker, Adams]
     * becomes [Adams, Baker, null].
     */
    public static List<IMraContact> sortByLastName(List<IMraContact> contacts) {
        Collections.sort(contacts, new ContactLastNameComparator());
        return contacts;
    }

    @Override
    public int compare(IMraContact contact1, IMraContact contact2) {
        if( contact1==null && contact2==null) {
            return 0;
        }
        if( contact1==null) {
            return 1;
        }
        if(contact2==null) {
            return -1;
        }
        // String.compareTo is case-sensitive, so Zed sorts before adams.
        return contact1.getLastName().compareTo(contact2.getLastName());
    }

}
