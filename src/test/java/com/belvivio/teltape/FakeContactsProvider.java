/*
 * Stands in for the contacts provider in tests, serving rows from the static contacts list and
 * recording each insert. A query on the Contacts URI lists every contact. Any other URI is treated
 * as a phone query and returns the numbers of the contact whose id exactly matches the selection
 * text. Both lists are static, so every provider instance shares them.
 */
package com.belvivio.teltape;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts for tests: contacts with numbers, and the rows the app inserts. */
public class FakeContactsProvider extends ContentProvider {
    static final List<Object[]> contacts = new ArrayList<>();
    static final List<ContentValues> inserted = new ArrayList<>();

    /**
     * Ids follow the list size starting from 1, so the third contact added gets id 3.
     */
    static void add(String name, String... numbers) {
        contacts.add(new Object[] { (long) contacts.size() + 1, name, numbers });
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.SORT_KEY_PRIMARY,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER });
            for (Object[] contact : contacts) {
                // The name doubles as the sort key, and HAS_PHONE_NUMBER holds the count of
                // numbers rather than just 0 or 1.
                cursor.addRow(new Object[] { contact[0], contact[1], contact[1], ((String[]) contact[2]).length });
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
        for (Object[] contact : contacts) {
            // Only an exact text such as "contact_id=2" matches. A selection that uses a ?
            // argument or extra spaces returns no rows, and while contacts exist a null selection
            // throws.
            if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contact[0])) {
                for (String number : (String[]) contact[2]) {
                    cursor.addRow(new Object[] { number });
                }
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted.add(values);
        // Ids count every insert from 1, whatever the URI. With an empty list, a saved contact's
        // raw contact gets id 1 and its two data rows get 2 and 3.
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes and updates change nothing and report zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
