/*
 * Resolves chat participants and names against the device contacts provider through
 * ContentResolver queries. A phone lookup fills in a participant's name, avatar and phone, or
 * turns a number into a contact name. A filtered or unfiltered phone query builds participant
 * lists, optionally merging several numbers of one contact into one participant, and a profile
 * query reads the device owner's name. The permission-checked entry points test READ_CONTACTS
 * through PermissionHelper before querying, and fall back to the participant's phone or social id,
 * a formatted number or an empty list when it is denied. Each cursor is closed by the method that
 * reads it.
 */
package com.aldevex.chat;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactLookup
{
    @TargetApi(11)
    public static ChatParticipant enrichParticipant(Context aContext, ChatParticipant aParticipant)
    {
        // Read before the permission check so the denied-permission branch can still name the
        // participant from them.
        String socialId = aParticipant.getSocialId();
        String phoneNumber = aParticipant.getPhone();

        try
        {
            // Throws PermissionDeniedException when READ_CONTACTS is not granted, which skips the
            // query and lands in the fallback below.
            PermissionHelper.requirePermissions(Manifest.permission.READ_CONTACTS);

            ContentResolver cr = aContext.getContentResolver();

            // Only a number that PhoneUtils accepts is looked up; any other number leaves the
            // participant untouched.
            if(PhoneUtils.isValidPhoneNumber(phoneNumber, true))
            {
                // PhoneLookup's filter URI takes the number as an encoded path segment and matches
                // it against the numbers stored in contacts.
                Uri numberUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber));

                String[] projection = new String[] {
                        ContactsContract.Data._ID,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.PhoneLookup.NUMBER,
                        ContactsContract.PhoneLookup.PHOTO_URI };

                // A null cursor leaves the participant unchanged; otherwise fillParticipant reads
                // the first match and closes the cursor.
                Cursor names = cr.query(numberUri, projection, null, null, null);

                if(names != null)
                    fillParticipant(names, aParticipant);
            }
        }
        catch (PermissionDeniedException ex)
        {
            // Without contact access the phone number wins over the social id as the name, and
            // unlike fillParticipant this overwrites any name the participant already has.
            if(!TextUtils.isEmpty(phoneNumber))
                aParticipant.setName(phoneNumber);
            else if(!TextUtils.isEmpty(socialId))
                aParticipant.setName(socialId);

            if(!TextUtils.isEmpty(socialId) && TextUtils.isEmpty(aParticipant.getSocialId()))
                aParticipant.setSocialId(socialId);
        }
				
		return aParticipant;
    }

    /**
     * Returns the matching contact's display name, or the number passed through
     * PhoneUtils.formatPhoneNumber when contacts can't be read or no match other than a contact
     * named "Me" exists.
     */
    public static String lookupDisplayName(Context aContext, String aPhoneNumber)
    {
    	try
    	{
    		PermissionHelper.requirePermissions(Manifest.permission.READ_CONTACTS);
    	}
    	catch (PermissionDeniedException ex)
    	{
    		return PhoneUtils.formatPhoneNumber(aPhoneNumber); // can't read contacts, return the number given
    	}

        Uri numberUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(aPhoneNumber));

        // retrieve the contact name
        String displayName = queryDisplayName(aContext, numberUri);

        if(displayName == null) // if we have nothing, then return the formatted number
            return PhoneUtils.formatPhoneNumber(aPhoneNumber);
        else
            return displayName;
    }

    /**
     * Runs the phone lookup with only the id and display-name columns and hands the cursor to
     * readDisplayName, which also closes it.
     */
    private static String queryDisplayName(Context aContext, Uri aNumberUri)
    {
        String[] projection = new String[] {
                ContactsContract.Data._ID,
                ContactsContract.Data.DISPLAY_NAME
        };

        ContentResolver cr = aContext.getContentResolver();

        Cursor cursor = cr.query(aNumberUri, projection, null, null, null);

        return readDisplayName(cursor, ContactsContract.Data.DISPLAY_NAME);
    }

    /**
     * Returns the first value in the given column that is not "Me"; a null cursor or no such row
     * gives null. The cursor is closed here, so callers must not reuse it.
     */
    private static String readDisplayName(Cursor aCursor, String aColumnName)
    {
        String displayName = null;

        if (aCursor == null) return null;

        // The null test stops the loop at the first accepted name; a name of "Me" is reset to null
        // so the next row is tried.
        while (aCursor.moveToNext() && displayName == null)
        {
            displayName = aCursor.getString(aCursor.getColumnIndex(aColumnName));

            if(displayName.equals("Me")) // exclude lookup for the same user
                displayName = null;
        }

        if(!aCursor.isClosed())
            aCursor.close();

        return displayName;
    }


    /**
     * An empty filter means no selection and no row cap, and true merges all numbers of one
     * contact into one participant.
     */
    public static List<ChatParticipant> getAllParticipants(Context aContext)
    {
        return searchParticipants(aContext, "", true);
    }
    
    /**
     * Returns participants built from phone data rows sorted by display name ascending. A
     * non-numeric filter matches anywhere in the display name, a numeric one anywhere in the
     * normalized number, and either one caps the rows read; an empty or null filter lists
     * everything. With aCombineContacts each further valid number of a contact is added to the
     * participant first made for it, otherwise every number becomes its own participant. Denied
     * permission gives an empty list, and a query failure returns whatever was collected up to
     * that point.
     */
    public static List<ChatParticipant> searchParticipants(Context aContext, String aFilter, boolean aCombineContacts)
    {
        try
        {
            PermissionHelper.requirePermissions(Manifest.permission.READ_CONTACTS);
        }
        catch (PermissionDeniedException ex)
        {
            return new ArrayList<ChatParticipant>();
        }

        // Maps a contact id to the participant already created for it; only filled when combining.
        HashMap<String, ChatParticipant> cpMap = new HashMap<String, ChatParticipant>();
        String normalizedNumber = null;
        List<ChatParticipant> results = new ArrayList<ChatParticipant>();
        Cursor phones = null;

        Uri contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

        // -1 means unlimited; a filtered search sets a cap below.
        int limit = -1;
        String select = null;
        String[] filterArgs = null;

        if(!TextUtils.isEmpty(aFilter))
        {
            String filter = null;
            String filterColumn = null;

            if(isNonNumeric(aFilter))
            {
                filter = aFilter;
                filterColumn = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
            }
            else
            {
                filter = PhoneUtils.normalizePhoneNumber(aFilter);
                filterColumn = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;
            }

            // The value is bound as an argument, and the % wildcards on both sides make it a
            // substring match, e.g. filter "Ann" becomes "%Ann%" and selects a display name such
            // as "Ann Lee".
            select = filterColumn + " like ?";
            filterArgs = new String[] {"%" + filter + "%"};
            limit = 10; // if this a filtered search limit to the top 10
        }

        try
        {
            // A null cursor makes getCount throw, which the catch below turns into an empty
            // result.
            phones = aContext.getContentResolver().query(contentUri, projection, select, filterArgs,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +" ASC");
            int rows = 0;

            // The cursor starts before its first row, so the moveToNext at the top of each pass
            // both advances to the next row and ends the loop when rows run out.
            if(phones.getCount() > 0)
            do
            {
                int contactIdIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int displayNameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int photoUriIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
                int typeIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int labelIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                int numberExistsIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);

                boolean exists = phones.moveToNext();

                if(!exists)
                    break;

                // HAS_PHONE_NUMBER comes back as a string and is parsed to an int; anything above
                // zero counts as having a number.
                boolean hasPhoneNumber = Integer.parseInt(phones.getString(numberExistsIndex)) > 0;

                if(hasPhoneNumber) // don't build the chat participant unless we know there is a phone number
                {
                    String contactId = phones.getString(contactIdIndex);
                    String displayName = phones.getString(displayNameIndex);
                    String phoneNumber = phones.getString(numberIndex);
                    String photoUri = phones.getString(photoUriIndex);
                    String phoneLabel = phones.getString(labelIndex);
                    // getTypeLabel maps the numeric phone type to a localized label, using the
                    // LABEL column only for custom types.
                    String phoneTypeString = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            aContext.getResources(), phones.getInt(typeIndex), phoneLabel);

                    if(PhoneUtils.isValidPhoneNumber(phoneNumber, true))
                    {
                        // The formatted number is stored for display, while its normalized form
                        // becomes the participant's first constructor argument.
                        phoneNumber = PhoneUtils.formatPhoneNumber(phoneNumber);
                        ChatParticipant cp;

                        // Combine the phone numbers of the same contact
                        if(aCombineContacts && cpMap.containsKey(contactId))
                        {
                            cp = cpMap.get(contactId);
                            cp.addPhone(phoneTypeString, phoneNumber);
                        }
                        else
                        {
                            // splitName yields the two name parts passed as the constructor's
                            // second and third arguments.
                            Pair<String, String> name = ChatParticipant.splitName(displayName);
                            normalizedNumber = PhoneUtils.normalizePhoneNumber(phoneNumber);

                            cp = new ChatParticipant(normalizedNumber, name.first, name.second,"",
                                    phoneNumber, phoneTypeString, photoUri);

                            if(aCombineContacts)
                            {
                                cpMap.put(contactId, cp);
                            }
                            results.add(cp);
                        }
                    }

                    // Only rows with a phone number count toward the cap, including those whose
                    // number failed validation; without a filter limit stays -1 and this never
                    // breaks.
                    if(limit > -1 && limit < ++rows)
                        break;
                }
            }
            while (true);

        }
        catch (Exception ex)
        {
            // Any failure here, including a parse or cursor error, is only logged, so the caller
            // gets the participants built before that row.
            ex.printStackTrace();
        }
        finally
        {
            if(phones != null)
                phones.close();
        }

        return results;
    }

    /**
     * Reads the device owner's profile data and returns either a two-element array of given and
     * family name, with missing parts as "", or a one-element array holding the contact name found
     * for the profile's phone number. The first profile row that yields either form wins; null
     * means no cursor came back or no row produced a result. Callers tell the two forms apart by
     * array length.
     */
    @TargetApi(11)
    public static String[] getProfileNames(Context aContext)
    {
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        // Two placeholders, so only structured-name rows and phone rows of the profile are
        // returned.
        String filter = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=? OR " +
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=?";

        String[] filterArgs = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        };

        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

        Cursor cursor = aContext.getContentResolver().query(uri,
                projection, filter, filterArgs, null);

        if(cursor != null)
        {
            String[] temp = null;

            // The loop stops as soon as temp is set, so any later rows are ignored.
            while(cursor.moveToNext() && temp == null)
            {
                String mimeTypeStr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE));

                switch(mimeTypeStr)
                {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        String first = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        String last = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

                        temp = new String[2];
                        temp[0] = first == null ? "" : first;
                        temp[1] = last == null ? "" : last;
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        String number = PhoneUtils.formatPhoneNumber(
                                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        // lookupDisplayName returns its formatted input when no contact matches or
                        // contacts can't be read, so an unchanged value below means no name and
                        // the next row is tried.
                        String nameFromContacts = lookupDisplayName(aContext, number);

                        //if the number found the info is the same as the original then it wasn't found in contacts
                        if(!number.equals(nameFromContacts))
                            temp = new String[]{nameFromContacts};
                        break;
                }
            }

            cursor.close();

            return temp;
        }

        return null;
    }

    /**
     * Copies data from the first lookup row into the participant and closes the cursor. The name
     * is set only when the participant has none, preferring the contact name, then the phone
     * number, then the social id; any non-empty photo URI replaces the avatar, and the cursor's
     * number is used only when the participant had no phone.
     */
    @TargetApi(11)
    private static ChatParticipant fillParticipant(Cursor anAddresses, ChatParticipant aParticipant)
    {
        String contactName = null;
        String socialId = aParticipant.getSocialId();
        String phoneNumber = aParticipant.getPhone();
        String photoUri = null;

        // An empty cursor leaves contactName and photoUri null, so only the phone and social-id
        // fallbacks remain.
        if(anAddresses.moveToFirst())
        {
            contactName = anAddresses.getString(anAddresses
                    .getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

            photoUri = anAddresses.getString(anAddresses
                    .getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));

            if(TextUtils.isEmpty(phoneNumber))
                phoneNumber = anAddresses.getString(anAddresses
                        .getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
        }

        if(TextUtils.isEmpty(aParticipant.getDisplayName()))
        {
            if(!TextUtils.isEmpty(contactName))
                aParticipant.setName(contactName);
            else if(!TextUtils.isEmpty(phoneNumber))
                aParticipant.setName(phoneNumber);
            else if(!TextUtils.isEmpty(socialId))
                aParticipant.setName(socialId);
        }

        if(!TextUtils.isEmpty(photoUri))
            aParticipant.setAvatarUrl(photoUri);

        if(!TextUtils.isEmpty(socialId) && TextUtils.isEmpty(aParticipant.getSocialId()))
            aParticipant.setSocialId(socialId);

        if(!TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(aParticipant.getPhone()))
            aParticipant.setPhone(phoneNumber);

        if(!anAddresses.isClosed())
            anAddresses.close();
		
		return aParticipant;
    }

    /**
     * True unless the value starts with a digit and holds only digits and hyphens; e.g. "555-1234"
     * and "5551234" count as numeric, while "Ann" and "+15551234" are non-numeric. A null value
     * returns false.
     */
    private static boolean isNonNumeric(String aValue)
    {
        if(aValue != null && !aValue.matches("\\d+(-?\\d*)*"))
            return true;
        else
            return false;
    }
}
