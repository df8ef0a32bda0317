/*
 * Starts CMService with an "NIParams" byte array built from a fixed message string rather than
 * from the received broadcast, whose extras are read but not used. dmInitializeOverSMS converts
 * such a string into bytes. The string holds a signature prefix, then a two-digit decimal byte
 * count, then two hex digits for each byte.
 */
package com.teltario.cm.ni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;

public class NetworkInitialReceiver_Faked extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		CMLog.logD(this.getClass().getSimpleName(),"***** NetworkInitialReceiver_Faked *****");

		intent.getExtras();
		Intent serviceIntent = new Intent(context, CMService.class);
		serviceIntent.putExtra("NIParams", dmInitializeOverSMS("#D*M*C#57C40230FF9583B8898A5E2BFDF1B4BE7F030800000000E40C41737573434D536572766572616161616161616161616A3B666A643B66613B666A"));
		context.startService(serviceIntent);

	}
	private final static String SignatureText = "#D*M*C#";
	private byte[] dmInitializeOverSMS( String msgBody) {
		byte[] params=null;
		// A string shorter than the signature plus the two-character count returns null.
		if (msgBody.length() < SignatureText.length() + 2) {
			// too short to hold the signature and the length field
		}else{
			String signature = msgBody.substring(0, SignatureText .length());
			if (signature.equals(SignatureText)) {
				try {
					String tempByte = msgBody.substring(SignatureText.length(),
							SignatureText.length() + 2);
					// The count is parsed as decimal, not hex. For example, "03" followed by
					// "0A0B0C" gives the three bytes 0x0A, 0x0B and 0x0C, and any characters after
					// them are ignored.
					int byteSize = Integer.parseInt(tempByte);
					int headerIndex = SignatureText.length()+2;
					if ((SignatureText.length()+2+byteSize*2) > msgBody.length()) {
						CMLog.logD("NetworkInitialReceiver_Faked","DMIntializeOverSMS parse failed!! ");
					}else{
						params=new byte[byteSize];
						for (int i = 0; i < byteSize; i++) {
							tempByte = msgBody.substring(headerIndex + i * 2,	headerIndex + i * 2 + 2);
							params[i] = (byte) Integer.parseInt(tempByte, 16);
						}
					}
				} catch (RuntimeException e) {
					// A non-numeric count returns null. A bad hex pair fails after the array is
					// allocated, so a partly filled array with trailing zeros is returned.
					CMLog.logD("NetworkInitialReceiver_Faked","Error DMIntializeOverSMS parse: " + e.getMessage());
				}
			}
		}
		return params;
	}

}
