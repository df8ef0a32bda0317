package com.teltario.cm.handler;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.CMService;
import com.teltario.dmlib.vdm.lawmo.LawmoHandler;
import com.teltario.dmlib.vdm.lawmo.LawmoState;

/**
 * Every LAWMO operation reports success. fullyLock and wipe do nothing else.
 */
public class DefaultLawmoHandler extends LawmoHandler {
	
	protected CMService mService;
	
	public DefaultLawmoHandler(CMService pService) {
		mService = pService;
	}
	
	@Override
	public boolean fullyLock() {
		return true;
	}

	@Override
	public boolean partiallyLock() {
		// The state is stored before the lock screen is shown.
		CMCRegistryManager.getInstance(mService).setLawmoState(LawmoState.Partially_Locked);
		
		mService.showLockScreen();
		
		return true;
	}

	@Override
	public boolean unLock() {
		CMCRegistryManager.getInstance(mService).setLawmoState(LawmoState.Unlocked);
		
		mService.dismissLockScreen();
		
		return true;
	}

	@Override
	public boolean factoryReset() {

		// factory reset
		mService.factoryReset();
		
		return true;
	}

	@Override
	public boolean wipe() {
		return true;
	}

}
