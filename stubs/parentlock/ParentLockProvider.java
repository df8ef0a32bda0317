// A stand-in for the parent-lock app's settings provider (content://parent_lock/ap_setting): one SQLite table with the key/data and lock-time columns the client uses.
package parentlock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ParentLockProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE ap_setting (_id INTEGER PRIMARY KEY, _type TEXT, _key TEXT, _data TEXT, _begin TEXT, _end TEXT,"
                + " _checked INTEGER, _mon INTEGER, _tue INTEGER, _wen INTEGER, _thu INTEGER, _fri INTEGER, _sat INTEGER, _sun INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return mDb.query("ap_setting", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("ap_setting", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update("ap_setting", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete("ap_setting", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
