// The common part of the provider stand-ins in stubs/: one SQLite table in memory, read and written as the client asks.
package sqlprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class TableProvider extends ContentProvider {
    protected final String mTable;
    private final String mSchema;
    protected SQLiteDatabase mDb;

    protected TableProvider(String table, String schema) {
        mTable = table;
        mSchema = schema;
    }

    @Override
    public boolean onCreate() {
        // The table lives only in memory, so its rows are lost when the provider's process ends,
        // unlike the platform's APN provider, which keeps its rows on disk.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + mTable + " (" + mSchema + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return mDb.query(mTable, projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(mTable, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update(mTable, values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete(mTable, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
