/*
 * Binder interface through which another process drives the update flow: reporting dialog results,
 * fetching the download and alert descriptors, and triggering download, install, postpone, cancel
 * and notification setup. Stub is the receiving side; an implementation extends it, and onTransact
 * unpacks each incoming parcel and calls the matching method with the arguments read in the order
 * the caller wrote them.
 */
package com.teltario.cm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IMmiCallback extends IInterface {

	public abstract class Stub extends Binder implements IMmiCallback {

		/**
		 * Interface token; callers must write this same string, or enforceInterface rejects the
		 * parcel.
		 */
		private static final String DESCRIPTOR = "com.teltario.cm.IMmiCallback";

		/**
		 * Transaction codes count up from FIRST_CALL_TRANSACTION; callers must use the same
		 * numbers, so renumbering or reordering breaks existing callers.
		 */
		private static final int TRANSACTION_notifyUIAlertDialogResult = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static final int TRANSACTION_getDLDescriptor = (IBinder.FIRST_CALL_TRANSACTION + 1);

		private static final int TRANSACTION_doDownload = (IBinder.FIRST_CALL_TRANSACTION + 2);

		private static final int TRANSACTION_doCancelDMSession = (IBinder.FIRST_CALL_TRANSACTION + 3);

		private static final int TRANSACTION_prepareDLNotification = (IBinder.FIRST_CALL_TRANSACTION + 4);

		private static final int TRANSACTION_doInstall = (IBinder.FIRST_CALL_TRANSACTION + 5);

		private static final int TRANSACTION_doPostpone = (IBinder.FIRST_CALL_TRANSACTION + 6);

		private static final int TRANSACTION_getUIAlertParaDescriptor = (IBinder.FIRST_CALL_TRANSACTION + 7);

		public Stub() {
			// Registers this object under DESCRIPTOR so a lookup in the same process returns it
			// directly.
			this.attachInterface(this, IMmiCallback.Stub.DESCRIPTOR);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			// Answers an interface query with the descriptor string.
			case INTERFACE_TRANSACTION: {
				reply.writeString(IMmiCallback.Stub.DESCRIPTOR);
				return true;
			}

			// Reads type, id, isOK and msgResult in that order; the caller must write them the
			// same way.
			case TRANSACTION_notifyUIAlertDialogResult: {
				data.enforceInterface(IMmiCallback.Stub.DESCRIPTOR);

				int _arg0;
				_arg0 = data.readInt();

				int _arg1;
				_arg1 = data.readInt();

				boolean _arg2;
				// Booleans travel as ints; any non-zero value reads as true.
				_arg2 = (0 != data.readInt());

				String _arg3;
				_arg3 = data.readString();

				this.notifyUIAlertDialogResult(_arg0, _arg1, _arg2, _arg3);

				reply.writeNoException();
				return true;
			}

			case TRANSACTION_getDLDescriptor: {
				data.enforceInterface(IMmiCallback.Stub.DESCRIPTOR);

				RBDownloadDescriptor _result = this.getDLDescriptor();

				reply.writeNoException();
				// Parcelable results are preceded by 1 when present or 0 when null, so the reader
				// knows whether an object follows.
				if (null != _result) {
					reply.writeInt(1);
					_result.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}

				return true;
			}

			case TRANSACTION_doDownload: {
				data.enforceInterface(IMmiCallback.Stub.DESCRIPTOR);

				this.doDownload();

				reply.writeNoException();
				return true;
			}

			case TRANSACTION_doCancelDMSession: {
				data.enforceInterface(IMmiCallback.Stub.DESCRIPTOR);

				int _arg0;
				_arg0 = data.readInt();

				this.doCancelDMSession(_arg0);

				reply.writeNoException();
				return true;
			}

			case TRANSACTION_prepareDLNotification: {
				data.enforceInterface(IMmiCallback.Stub.DESCRIPTOR);

				boolean _arg0;
				_arg0 = (0 != data.readInt());

				this.prepareDLNotification(_arg0);

				reply.writeNoException();
				return true;
			}

			case TRANSACTION_doInstall: {
				data.enforceInterface(IMmiCallback.Stub.DESCRIPTOR);

				this.doInstall();

				reply.writeNoException();
				return true;
			}

			case TRANSACTION_doPostpone: {
				data.enforceInterface(IMmiCallback.Stub.DESCRIPTOR);

				this.doPostpone();

				reply.writeNoException();
				return true;
			}

			case TRANSACTION_getUIAlertParaDescriptor: {
				data.enforceInterface(IMmiCallback.Stub.DESCRIPTOR);

				UIAlertParaDescriptor _result = this.getUIAlertParaDescriptor();

				reply.writeNoException();
				if (null != _result) {
					reply.writeInt(1);
					_result.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}

				return true;
			}
			}
			// Codes not listed fall to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	void notifyUIAlertDialogResult(int type, int id, boolean isOK,
			String msgResult) throws android.os.RemoteException;

	RBDownloadDescriptor getDLDescriptor() throws android.os.RemoteException;

	void doDownload() throws android.os.RemoteException;

	void doCancelDMSession(int pReasonCode) throws android.os.RemoteException;

	void prepareDLNotification(boolean bForceDisableNotification) throws android.os.RemoteException;

	void doInstall() throws android.os.RemoteException;

	void doPostpone() throws android.os.RemoteException;

	UIAlertParaDescriptor getUIAlertParaDescriptor()
			throws android.os.RemoteException;

}
