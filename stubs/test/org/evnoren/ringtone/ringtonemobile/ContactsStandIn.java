// Stand-in for the phone's contacts provider, which Robolectric lacks. Tests register it for
// ContactsContract.AUTHORITY. It holds contact rows by _ID, answers a query for contacts/<id>
// from the row and applies an update of contacts/<id> to it.
package org.evnoren.ringtone.ringtonemobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class ContactsStandIn extends ContentProvider {

    public final Map<String, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Picks the row by the last path segment alone and ignores selection, its arguments and
        // sort order, which the phone's contacts provider applies.
        ContentValues row = rows.get(uri.getLastPathSegment());
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(uri.getLastPathSegment());
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
