/*
 * Holds the content URIs of the applock_mode provider and writes name/value settings into its
 * secures table.
 */
package com.teltario.cm.cmAppLockReset;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class AppLock extends Activity{
	public static final Uri CONTENT_URI = Uri.parse("content://applock_mode");

	public static class NameValueTable implements BaseColumns {
	}

	public static final class Secure extends NameValueTable {
		public static final Uri CONTENT_URI = Uri.parse("content://applock_mode/secures");

		/**
		 * Inserts a row with name and value columns. Returns true after the insert call, or logs
		 * and returns false when an SQLException is thrown.
		 */
		public static boolean putString(ContentResolver resolver, String name, String value) {
			try {
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("value", value);
				resolver.insert(CONTENT_URI, values);
				return true;
			} catch (SQLException e) {
				Log.w("AppLock", "Can't set key " + name + " in " + CONTENT_URI, e);
				return false;
			}
		}
	}

}
