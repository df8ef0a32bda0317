/*
 * Variant handler that always downloads without asking, and before an update only posts a
 * notification, with no toast and no saved dialog state.
 */
package com.teltario.cm.fumoHandler;

import com.teltario.cm.CMNotification;
import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;

public class TmoFumoHandler extends DefaultFumoHandler {

	public TmoFumoHandler(CMService pService) {
		super(pService);
	}

	@Override
	protected boolean showConfirmDownload() {
		CMLog.logD(this, "tmobile update package comes.");
		return true;
	}

	@Override
	protected boolean showConfirmUpdate() {
		CMLog.logE(this, "TMO ==> create Notification");
		CMNotification.createNotification(mService, true);
		return false;
	}
}
