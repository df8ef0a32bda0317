/*
 * Loads the APN rows whose numeric operator code matches a given code, or the SIM's code when none
 * is given, into a list of MobileConnection objects during construction. The list is filled once
 * and afterwards only read through iterator, get and size. The preferApn flag switches the query
 * to the preferred-APN URI.
 */
package com.teltario.cm.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Telephony.Carriers;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class MobileConnectionList {
    private Context mContext;
    private ArrayList<MobileConnection> mList;
    public static final Uri PREFERRED_APN_URI =
        Uri.parse("content://telephony/carriers/preferapn");

    public MobileConnectionList(Context pContext, String numeric, boolean preferApn) {
        mContext = pContext;
        mList = new ArrayList<MobileConnection>();
        populateList(numeric, preferApn);
    }

    public MobileConnectionList(Context pContext, boolean preferApn) {
        this(pContext, null, preferApn);
    }

    public MobileConnectionList(Context pContext) {
        this(pContext, null, false);
    }

    private void populateList(String numeric, boolean preferApn) {
        String where = Carriers.NUMERIC + "=?";
        String[] whereArgs;

        if (numeric == null) {
            // The SIM operator code comes from a system property; if it is unset, the empty string
            // is used, so only rows with an empty NUMERIC would match.
            whereArgs = new String[] { SystemProperties.get("gsm.sim.operator.numeric", "") };
        } else {
            whereArgs = new String[] { numeric };
        }

        Cursor c;
        if (preferApn) {
            c = mContext.getContentResolver().query(PREFERRED_APN_URI,
                                    null,
                                    where,
                                    whereArgs,
                                    null);
        } else {
            c = mContext.getContentResolver().query(Carriers.CONTENT_URI,
                                    null,
                                    where,
                                    whereArgs,
                                    null);
        }
        // Only reading the cursor is guarded: a failure there is logged and keeps the rows added
        // so far, while an exception from the query itself reaches the caller. The cursor is
        // closed in every case.
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    MobileConnection mc = new MobileConnection(mContext, c);
                    mList.add(mc);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e("MobileConnectionList", "populateList error: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public Iterator<MobileConnection> iterator() {
        return mList.iterator();
    }

    /**
     * Throws IndexOutOfBoundsException for a location outside 0 to size() - 1, as ArrayList does.
     */
    public MobileConnection get(int location) {
        return mList.get(location);
    }

    public int size() {
        return mList.size();
    }

};
