// A stand-in for the platform's telephony APN provider (content://telephony/carriers and /preferapn): APN rows in an in-memory SQLite table, and the id of the preferred one.
package telephony;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import sqlprovider.TableProvider;

public class CarriersProvider extends TableProvider {
    public CarriersProvider() {
        super("carriers", "_id INTEGER PRIMARY KEY, name TEXT, numeric TEXT, mcc TEXT, mnc TEXT, apn TEXT,"
                + " user TEXT, server TEXT, password TEXT, proxy TEXT, port TEXT, mmsproxy TEXT, mmsport TEXT, mmsc TEXT,"
                + " type TEXT, current INTEGER");
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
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
        return super.query(uri, projection, where, args, order);
    }

    /** carriers: a new row; preferapn: apn_id names the preferred row. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (prefer(uri)) {
            mDb.delete("preferapn", null, null);
            mDb.insert("preferapn", null, values);
            return uri;
        }
        return super.insert(uri, values);
    }
}
