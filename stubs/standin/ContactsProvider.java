// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// does not have: whoever runs the device inserts contacts (display_name, and a number with its
// type), and it answers the contact and phone queries that MiniKlapa.dobiKontakte makes.
// See README.md.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    /** Contact names; a contact's _ID is its index plus one. */
    private final List<String> imena = new ArrayList<String>();
    /** Rows of contact _ID, number and type. */
    private final List<Object[]> telefonske = new ArrayList<Object[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A name that is there already gets the number as its next one. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String ime = values.getAsString(Contacts.DISPLAY_NAME);
        if (!imena.contains(ime)) {
            imena.add(ime);
        }
        long id = imena.indexOf(ime) + 1;
        if (values.getAsString(Phone.NUMBER) != null) {
            telefonske.add(new Object[] { id, values.getAsString(Phone.NUMBER), values.getAsInteger(Phone.TYPE) });
        }
        return Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(Phone.CONTENT_URI)) {
            // selection is "contact_id = N"
            long id = Long.parseLong(selection.substring(selection.lastIndexOf(' ') + 1));
            MatrixCursor cursor = new MatrixCursor(new String[] { Phone.NUMBER, Phone.TYPE });
            for (Object[] vrstica : telefonske) {
                if (vrstica[0].equals(id)) {
                    cursor.addRow(new Object[] { vrstica[1], vrstica[2] });
                }
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
        for (int i = 0; i < imena.size(); i++) {
            int stevilk = 0;
            for (Object[] vrstica : telefonske) {
                if (vrstica[0].equals((long) i + 1)) {
                    stevilk++;
                }
            }
            cursor.addRow(new Object[] { i + 1, imena.get(i), stevilk > 0 ? 1 : 0 });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
