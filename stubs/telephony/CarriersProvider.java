// A stand-in for the platform's telephony APN provider (content://telephony/carriers and /preferapn): APN rows in an in-memory SQLite table, and the id of the preferred one.
package telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CarriersProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, numeric TEXT, mcc TEXT, mnc TEXT, apn TEXT,"
                + " user TEXT, server TEXT, password TEXT, proxy TEXT, port TEXT, mmsproxy TEXT, mmsport TEXT, mmsc TEXT,"
                + " type TEXT, current INTEGER)");
        mDb.execSQL("CREATE TABLE preferapn (apn_id INTEGER)");
        return true;
    }

    private static boolean prefer(Uri uri) {
        return "preferapn".equals(uri.getLastPathSegment());
    }

    /** carriers: the rows; preferapn: the preferred row, if it matches. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String where = prefer(uri) ? "_id IN (SELECT apn_id FROM preferapn)" : null;
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
        }
        return mDb.query("carriers", projection, where, args, null, null, order);
    }

    /** carriers: a new row; preferapn: apn_id names the preferred row. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (prefer(uri)) {
            mDb.delete("preferapn", null, null);
            mDb.insert("preferapn", null, values);
            return uri;
        }
        return ContentUris.withAppendedId(uri, mDb.insert("carriers", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update("carriers", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete("carriers", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
