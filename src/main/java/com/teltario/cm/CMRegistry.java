/*
 * Stores the library's integer and string settings as key-value pairs in the app-private shared
 * preferences file vdm.reg, logging each read and write.
 */
package com.teltario.cm;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.PLRegistry;

public class CMRegistry implements PLRegistry {
	private SharedPreferences mPreferences;
	
	CMRegistry(Context context){
		// Every instance opens the same file, so values written through one are seen by the
		// others.
		mPreferences = context.getSharedPreferences("vdm.reg", 
											Context.MODE_PRIVATE);
	}
	
	/* (non-Javadoc)
	 * @see com.teltario.dmlib.vdm.PLRegistry#getIntValue(java.lang.String)
	 */
	@Override
	public Integer getIntValue(String pKey) {
		Integer value = 0;
		// A missing key yields 0.
		value = mPreferences.getInt(pKey, value);
		CMLog.logD(this, "getIntValue(" + pKey + ") = " + value);
		return value;
	}

	/* (non-Javadoc)
	 * @see com.teltario.dmlib.vdm.PLRegistry#getStringValue(java.lang.String)
	 */
	@Override
	public String getStringValue(String pKey) {
		String value = null;
		// A missing key yields null.
		value = mPreferences.getString(pKey, value);
		CMLog.logD(this, "getStringValue(" + pKey + ") = " + value);
		return value;
	}

	/* (non-Javadoc)
	 * @see com.teltario.dmlib.vdm.PLRegistry#setIntValue(java.lang.String, int)
	 */
	@Override
	public void setIntValue(String pKey, int pValue) {
		// commit() writes to storage before returning, so the value is saved once the call ends.
		mPreferences.edit().putInt(pKey, pValue).commit();
		CMLog.logD(this, "setIntValue(" + pKey + ", " + pValue + ")");
	}

	/* (non-Javadoc)
	 * @see com.teltario.dmlib.vdm.PLRegistry#setStringValue(java.lang.String, java.lang.String)
	 */
	@Override
	public void setStringValue(String pKey, String pValue) {
		mPreferences.edit().putString(pKey, pValue).commit();
		CMLog.logD(this, "setStringValue(" + pKey + ", " + pValue + ")");
	}
}
