/*
 * Carries a download descriptor's fields and size across processes as a Parcelable, and reads the
 * priority and estimated install time out of its install-parameter field. Only field and size are
 * parceled; the two derived values are cached lazily in each instance and recomputed after
 * unparceling.
 */
package com.teltario.cm;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.teltario.dmlib.vdm.DownloadDescriptor;

/**
 * Parcelable download descriptor. field[INSTALL_PARAM] holds the "&"-separated install
 * parameters, so field must have at least 12 entries before the priority or install time is read.
 */
public final class RBDownloadDescriptor implements Parcelable {

    public String[] field;
    public long size;
    private String priority = null;
    private int installTime = 0;

    public static final Parcelable.Creator<RBDownloadDescriptor> CREATOR
    = new Parcelable.Creator<RBDownloadDescriptor>() {
        public RBDownloadDescriptor createFromParcel(Parcel in) {
            return new RBDownloadDescriptor(in);
        }
        public RBDownloadDescriptor[] newArray(int size) {
            return new RBDownloadDescriptor[size];
        }
    };

    public RBDownloadDescriptor(long size, String[] field)
    {
        // The array is cloned, so later changes to the caller's array do not reach this
        // descriptor; a null array throws here.
        this.field = field.clone();
        this.size = size;
    }

    private RBDownloadDescriptor(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads in the same order that writeToParcel writes: the string array, then the size.
     */
    public void readFromParcel(Parcel in) {
        field = in.readStringArray();
        size = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(field);
        dest.writeLong(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPriority()
    {
        if(priority ==  null) {
            priority = getInstallParamPriority(field[DownloadDescriptor.Field.INSTALL_PARAM.ordinal()]);
        }

        return priority;
    }
    
    public int getEstimatedInstallTime()
    {
    	// Zero means not yet computed, so a parsed value of 0 is parsed again on every call.
    	if(installTime ==  0) {
    		installTime = getInstallParamEstimatedInstallTimeInSecs(field[DownloadDescriptor.Field.INSTALL_PARAM.ordinal()]);
        }

        return installTime;
    }

    /**
     * Lowercases the parameters and the key, splits on "&", and returns the trimmed rest of the
     * first piece that starts with the key, or null when none does. For example,
     * "Priority=High&estimatedInstallTimeInSecs=120" gives "high" for "priority=" and "120" for
     * the time key; the returned value is lowercased too.
     */
    private static String getValue(String installParam, String text) {
        String ret = null;
        String LowCaseText = text.toLowerCase();

        if (installParam != null) {
            String[] tmpStrAry = installParam.toLowerCase().split("&");

            for (String tmpStr : tmpStrAry) {
                if (tmpStr.startsWith(LowCaseText)) {
                    ret = tmpStr.substring(LowCaseText.length()).trim();
                    break;
                }
            }
        }

        return ret;
    }
    
    /**
     * Priority value taken from the "priority=" install parameter.
     */
    public static String getInstallParamPriority(String installParam) {
        String text = "priority=";
        String ret = null;
        if (installParam == null) {
            Log.i("RBDownloadDescriptor", "getPriority dd = null");
        }
        else {
            ret = getValue(installParam, text);
        }

        return ret;
    }
    
    /**
     * Hint for the estimated install time in seconds.
     * Default value 10 minutes
     */
    public static int getInstallParamEstimatedInstallTimeInSecs(String installParam)
    {
    	String text = "estimatedInstallTimeInSecs=";
        String tmpStr = null;
        int ret = 600;
        if (installParam == null) {
            Log.i("RBDownloadDescriptor", "getEstimatedInstallTimeInSecs dd = null");
        }
        else {
            // A missing key gives null, and Integer.parseInt throws on it, as it does on any
            // non-number such as "10min"; the exception is logged and ret keeps 600.
            tmpStr = getValue(installParam, text);
            try {
            	ret = Integer.parseInt(tmpStr);
            }catch(Exception e) {
            	Log.e("RBDownloadDescriptor","EstimatedInstallTime parse error");
            }
        }
    	
    	return ret;
    }
}
