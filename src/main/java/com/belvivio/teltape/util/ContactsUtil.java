/*
 * Creates a contact with three separate provider inserts: an empty raw contact, then a name row,
 * then a mobile phone row. The last two are tied to the first through its id. These are single
 * inserts, not one batch, so a failure part-way leaves the rows already written in place; the
 * exception is only printed.
 */
package com.belvivio.teltape.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

public class ContactsUtil {
    /**
     * Adds a contact with the given name and phone number to the phone's contacts.
     */
    public static void saveContact(Context context, String name, String number) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // The new raw contact's id is the last segment of the URI that insert returns. A null
            // URI here throws and ends the save.
            long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            // The same values object is reused, so the raw id and MIME type must be put again for
            // the phone row.
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
