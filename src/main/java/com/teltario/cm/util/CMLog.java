/*
 * Thin wrappers over android.util.Log that prefix each tag with CMC->; the Object overloads use
 * the caller's simple class name as the tag. A system property read at class load enables verbose
 * output and stack traces in error logs.
 */
package com.teltario.cm.util;

import android.os.SystemProperties;
import android.util.Log;

public class CMLog {
    /**
     * Read only when the class is initialised, so a later change to the property does not affect
     * it.
     */
    public static boolean DEBUG_MORE = SystemProperties.getBoolean("debug.cm.morelog", false);

    public static void logD(String pTag, String pMsg) {
        Log.d("CMC->" + pTag, pMsg);
    }
    public static void logD(Object pObj, String pMsg) {
        Log.d("CMC->" + pObj.getClass().getSimpleName(), pMsg);
    }
    public static void logD(String pTag, String pMsg, boolean pIsDebug) {
        if (pIsDebug) {
            Log.d("CMC->" + pTag, pMsg);
        }
    }
    public static void logD(Object pObj, String pMsg, boolean pIsDebug) {
        if (pIsDebug) {
            Log.d("CMC->" + pObj.getClass().getSimpleName(), pMsg);
        }
    }

    public static void logI(String pTag, String pMsg) {
        Log.i("CMC->" + pTag, pMsg);
    }
    public static void logI(Object pObj, String pMsg) {
        Log.i("CMC->" + pObj.getClass().getSimpleName(), pMsg);
    }

    public static void logW(String pTag, String pMsg) {
        Log.w("CMC->" + pTag, pMsg);
    }
    public static void logW(Object pObj, String pMsg) {
        Log.w("CMC->" + pObj.getClass().getSimpleName(), pMsg);
    }
    public static void logE(String pTag, String pMsg) {
        Log.e("CMC->" + pTag, pMsg);
    }
    /**
     * Frames the message in a box of # characters: for abc, the border lines are 5 characters and
     * the middle line is #abc#. A null message throws NullPointerException.
     */
    public static void logHighlightE(Object pObj, String pMsg) {
        String highlightUnitMarker = "#";
        String highlightLineMarker = "";
        for (int count = 0; count < pMsg.length() + 2; count ++) {
            highlightLineMarker += highlightUnitMarker;
        }
        Log.e("CMC->" + pObj.getClass().getSimpleName(),
                highlightLineMarker + "\n" +
                highlightUnitMarker + pMsg + highlightUnitMarker + "\n" +
                highlightLineMarker);
    }
    public static void logE(Object pObj, String pMsg) {
        Log.e("CMC->" + pObj.getClass().getSimpleName(), pMsg);
    }
    /**
     * Passes the throwable to Log only when DEBUG_MORE is set; otherwise only the message is
     * logged.
     */
    public static void logE(String tag, String msg, Throwable tr) {
        if (DEBUG_MORE) {
            Log.e("CMC->" + tag, msg, tr);
        } else {
            Log.e("CMC->" + tag, msg);
        }
    }

    public static void logV(String pTag, String pMsg) {
        if (DEBUG_MORE) {
            Log.v("CMC->" + pTag, pMsg);
        }
    }
}
