/*
 * Persists push settings in the "dmc_push_stat" shared preferences. These are the retry backoff
 * index, which PushControlReceiver reads and advances, and the server address and port, which
 * PushService reads. Every accessor is static synchronized, and the setters use commit, so each
 * write reaches disk before the call returns.
 */
package com.teltario.cm.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushRegistryManager {

	/**
	 * Stores the current retry backoff index.
	 * 
	 * @param pIndex
	 */
	public synchronized static void setPushRetryIndex(Context pContext, int pIndex) {
		SharedPreferences pref = pContext.getSharedPreferences(
				NAME_PUSH_PREF,
				Context.MODE_PRIVATE);
		pref.edit().putInt(PREF_PUSH_RETRY_INDEX, pIndex).commit();
	}

	/**
	 * @return the current retry backoff index
	 */
	public static synchronized int getPushRetryIndex(Context pContext) {
		// Reads in MODE_MULTI_PROCESS so that a value committed by another process is reloaded.
		// Returns 0, the first backoff range, when nothing is stored.
		return pContext.getSharedPreferences(
				NAME_PUSH_PREF,
				Context.MODE_MULTI_PROCESS).getInt(
				PREF_PUSH_RETRY_INDEX, 0);
	}

	/**
	 * 
	 * @param pAddress
	 *            push server address
	 */
	public static synchronized void setPushServerAddress(Context pContext, String pAddress) {
		SharedPreferences pref = pContext.getSharedPreferences(
				NAME_PUSH_PREF,
				Context.MODE_PRIVATE);
		pref.edit().putString(PREF_PUSH_SERVER_ADDRESS, pAddress).commit();
	}

	/** 
	 * @return push server address
	 */
	public static synchronized String getPushServerAddress(Context pContext) {
		SharedPreferences pref = pContext.getSharedPreferences(
				NAME_PUSH_PREF,
				Context.MODE_PRIVATE);
		// Falls back to the built-in default host when no address is stored.
		return pref.getString(PREF_PUSH_SERVER_ADDRESS, DEFAULT_PUSH_SERVER_ADDRESS);
	}


	public static synchronized void setPushServerPort(Context pContext, int pPort) {
		SharedPreferences pref = pContext.getSharedPreferences(
				NAME_PUSH_PREF,
				Context.MODE_PRIVATE);
		pref.edit().putInt(PREF_PUSH_SERVER_PORT, pPort).commit();
	}

	public static synchronized int getPushServerPort(Context pContext) {
		SharedPreferences pref = pContext.getSharedPreferences(
				NAME_PUSH_PREF,
				Context.MODE_PRIVATE);
		// Defaults to 9000 when unset. The port is not range-checked here; NioClient3 rejects
		// values outside 1–65535.
		return pref.getInt(PREF_PUSH_SERVER_PORT, DEFAULT_PUSH_SERVER_PORT);
	}


	private final static String NAME_PUSH_PREF = "dmc_push_stat";
	private final static String PREF_PUSH_SERVER_ADDRESS = "pref_push_server_address";
	private final static String DEFAULT_PUSH_SERVER_ADDRESS = "push-server.example";
	private final static String PREF_PUSH_SERVER_PORT = "pref_push_server_port";
	private final static int DEFAULT_PUSH_SERVER_PORT = 9000;
	private final static String PREF_PUSH_RETRY_INDEX = "pref_push_retry_index";
}
