/*
 * Turns the dmlib MMI dialog requests into CMService dialogs. Each create method returns an
 * anonymous dialog whose display copies the view context's text, title and min/max times into a
 * UIAlertParaDescriptor, along with the arguments of that dialog kind. It then hands the
 * descriptor and the observer to the service and posts a handler message whose arg1 is the
 * DialogId ordinal. display returns MmiResult.OK as soon as the message is queued, before the user
 * answers. Progress updates go to the service as a message carrying the current step and the
 * total.
 */
package com.teltario.cm.mmi;

import android.os.Message;
import android.widget.TextView;

import com.teltario.cm.CMService;
import com.teltario.cm.CMService.DialogId;
import com.teltario.cm.UIAlertParaDescriptor;
import com.teltario.dmlib.vdm.MmiChoiceList;
import com.teltario.dmlib.vdm.MmiConfirmation;
import com.teltario.dmlib.vdm.MmiFactory;
import com.teltario.dmlib.vdm.MmiInfoMsg;
import com.teltario.dmlib.vdm.MmiInputQuery;
import com.teltario.dmlib.vdm.MmiObserver;
import com.teltario.dmlib.vdm.MmiProgress;
import com.teltario.dmlib.vdm.MmiResult;
import com.teltario.dmlib.vdm.MmiViewContext;

/**
 * Shows the server's UI alerts as CMService dialogs and posts download progress to CMService.
 * The user's answer reaches the observer through CMService.notifyUIAlertDialogResult.
 */
public class CMMMIFactory implements MmiFactory {
	// CMService handler messages ShowConfirmDialog and ShowDownloadProgress
	private static final int SHOW_DIALOG = 5;
	/**
	 * The handler reads these what codes, so they must match CMService's message codes.
	 */
	private static final int SHOW_PROGRESS = 3;

	private CMService mService;

	public CMMMIFactory(TextView pView, CMService pService) {
		mService = pService;
	}

	/**
	 * Shared by every dialog kind: the descriptor and the observer are stored before the message
	 * is sent, so the service has both when it handles the message.
	 */
	private MmiResult show(DialogId pId, MmiViewContext pMvc, UIAlertParaDescriptor pDesc, MmiObserver pObserver) {
		pDesc.mDialogContent = pMvc.displayText;
		pDesc.mTitle = pMvc.displayTitle;
		pDesc.mMinTime = pMvc.minDT;
		pDesc.mMaxTime = pMvc.maxDT;
		mService.setUIAlertParaDescriptor(pDesc);
		mService.setMmiObserver(pObserver);
		// arg1 carries DialogId.ordinal(), so reordering the DialogId constants changes which
		// dialog the handler shows.
		mService.sendMessage(Message.obtain(null, SHOW_DIALOG, pId.ordinal(), 0));
		return MmiResult.OK;
	}

	@Override
	public MmiChoiceList createChoiceListDlg(final MmiObserver observer) {
		return new MmiChoiceList() {
			public MmiResult display(MmiViewContext mvc, String[] itemDesc, int defSel, boolean multiChoice) {
				UIAlertParaDescriptor d = new UIAlertParaDescriptor();
				d.mChoiceOptions = itemDesc;
				// single choice: defSel is an index; multiple choice: a mask of checked items
				d.mChoicedFlag = multiChoice ? defSel : 1 << defSel;
				return show(multiChoice ? DialogId.UI_ALERT_MULTIPLE_CHOICE : DialogId.UI_ALERT_SINGLE_CHOICE, mvc, d, observer);
			}
		};
	}

	@Override
	public MmiConfirmation createConfirmationDlg(final MmiObserver observer) {
		return new MmiConfirmation() {
			public MmiResult display(MmiViewContext mvc, ConfirmCommand def) {
				// Stored on the service before the dialog is shown, so the default answer is in
				// place when the dialog appears.
				mService.setDefaultConfirmResult(def);
				return show(DialogId.UI_ALERT_CONFIRM, mvc, new UIAlertParaDescriptor(), observer);
			}
		};
	}

	@Override
	public MmiInfoMsg createInfoMsgDlg(final MmiObserver observer) {
		return new MmiInfoMsg() {
			public MmiResult display(MmiViewContext mvc, InfoType type) {
				return show(DialogId.UI_ALERT_DISPLAY, mvc, new UIAlertParaDescriptor(), observer);
			}
		};
	}

	@Override
	public MmiInputQuery createInputQueryDlg(final MmiObserver observer) {
		return new MmiInputQuery() {
			public MmiResult display(MmiViewContext mvc, InputType input, EchoType echo, int maxLen, String defAns) {
				UIAlertParaDescriptor d = new UIAlertParaDescriptor();
				// Enum names are passed as plain strings, so the service must compare them against
				// the constant names.
				d.mInputType = input.name();
				d.mEchoType = echo.name();
				d.mDefaultInput = defAns;
				// DATE and TIME get their own picker dialogs; every other input type uses the
				// general input dialog.
				return show(input == InputType.DATE ? DialogId.UI_ALERT_DATE_INPUT
						: input == InputType.TIME ? DialogId.UI_ALERT_TIME_INPUT : DialogId.UI_ALERT_INPUT, mvc, d, observer);
			}
		};
	}

	@Override
	public MmiProgress createProgress(int totalSteps) {
		return new MmiProgress() {
			public void update(int currentStep, int total) {
				// arg1 is the current step and arg2 the total, both taken from this call.
				mService.sendMessage(Message.obtain(null, SHOW_PROGRESS, currentStep, total));
			}
		};
	}
}
