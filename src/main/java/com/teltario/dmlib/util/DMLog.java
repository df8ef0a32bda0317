package com.teltario.dmlib.util;

import android.util.Log;

/**
 * This logger use for debugging, it can control by the DEBUG valuable.
 * 
 * 
 */
public final class DMLog {

	/**
	 * Set this valuable to control debug flag.
	 */
	public static boolean DEBUG = false;
	
	private DMLog(){
	}
	
	
	/**
	 * Stack traces are printed only while DEBUG is true; otherwise the exception is dropped.
	 */
	public static void logException(Throwable ex){
		if(DMLog.DEBUG)
			ex.printStackTrace();
	}
	
	/**
	 * Info, warning and error output is always logged; only debug output depends on DEBUG.
	 */
	static public void logI(String tag, String info){
		Log.i(tag, info);
	}
	
	static public void logW(String tag, String info){
		Log.w(tag, info);
	}
	
	static public void logD(String tag, String info){
		if(DMLog.DEBUG)
			Log.d(tag, info);
	}
	
	static public void logE(String tag, String info){
			Log.e(tag, info);
	}
	static public void logE(String tag, Exception ex){
		Log.e(tag, "", ex);
	}
	/**
	 * Uses the fixed tag "AsusDMLib".
	 */
	public static void logD(String info) {
		if (DEBUG) {
			Log.d("AsusDMLib", info);
		}
	}
}
