/*
 * Supplies the download-package, registry and storage implementations that the library asks for
 * through its factory interface, all built on one Context.
 */
package com.teltario.cm;

import android.content.Context;

import com.teltario.dmlib.vdm.PLDlPkg;
import com.teltario.dmlib.vdm.PLFactory;
import com.teltario.dmlib.vdm.PLRegistry;
import com.teltario.dmlib.vdm.PLStorage;

public class CMPLFactory implements PLFactory {
	private Context mContext;
	
	public CMPLFactory(Context pContext){
		mContext = pContext;
	}
	
	
	/*  (non-Javadoc)
	 * @see com.teltario.dmlib.vdm.PLFactory#getDownloadPkg()
	 */
	@Override
	public PLDlPkg getDownloadPkg() {
		// Each getter returns a new object on every call; none are cached here.
		return new CMDlPkg(mContext);
	}

	/*  (non-Javadoc)
	 * @see com.teltario.dmlib.vdm.PLFactory#getRegistry()
	 */
	@Override
	public PLRegistry getRegistry() {
		return new CMRegistry(mContext);
	}

	/*  (non-Javadoc)
	 * @see com.teltario.dmlib.vdm.PLFactory#getStorage()
	 */
	@Override
	public PLStorage getStorage() {
		return new CMStorage(mContext);
	}
}
