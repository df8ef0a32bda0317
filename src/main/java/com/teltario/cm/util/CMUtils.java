/*
 * Helpers for checking free space, writing tree.xml from a raw resource, reading child lists from
 * a tree node, waiting for calls to end, clearing /cache, and judging a push intent's timestamp.
 * The tree writers work as a chain: the boolean form decides whether a rewrite is needed and which
 * resource to use. The resource form then copies it line by line through a TreeReplacer. The
 * registry records which tree was written.
 */
package com.teltario.cm.util;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.R;
import com.teltario.cm.exception.NoSuchTreeException;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class CMUtils {
    /**
     * Multiplies free blocks by block size on /data and requires strictly more space than the
     * file: 1000 blocks of 4096 bytes give 4,096,000 bytes, so a file of exactly that size returns
     * false.
     */
    public static boolean isEnoughDiskSpaceToDownload(long dlFileSizeInBytes){

        StatFs st = new StatFs("/data");
        long blkNum = st.getAvailableBlocks();
        long blkSize = st.getBlockSize();
        long availableDiskSpace = blkNum * blkSize;
        return availableDiskSpace > dlFileSizeInBytes;
    }
    public static void createDMTreeFile(Context pContext) {
        createDMTreeFile(pContext, false);
    }
    public static void createDMTreeFile(Context pContext, boolean force) {
        File file = pContext.getFileStreamPath("tree.xml");
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(pContext);
        if (force) {
            CMLog.logD("CMUtils", "force rewrite tree file");
        }
        // Writes when the file is missing, when the registry records no tree (-1), or when force
        // is set. The tree number is recorded only after a write without IOException, since the
        // exception skips setCurrentTree.
        if (!file.exists() || regMgr.getCurrentTree() == -1 || force) {
            try {
                CMLog.logD("CMUtils", "start to write tree.xml");
                String carrier = SystemProperties.get("ro.product.carrier");

                if ("TMO".equalsIgnoreCase(carrier) == true){
                    createDMTreeFile(pContext, R.raw.treetmo);
                    regMgr.setCurrentTree(5);

                }else{
                    createDMTreeFile(pContext, R.raw.tree);
                    regMgr.setCurrentTree(0);
                }

                CMLog.logD("CMUtils", "finish to write tree.xml");
            } catch (IOException e) {
                CMLog.logE("CMUtils", e.toString());
            }
        }
    }
    /**
     * readLine strips line endings, so a newline is appended before each line goes through the
     * replacer. openFileOutput truncates tree.xml first, so if no replacer exists for res_id the
     * file is left empty.
     */
    public static void createDMTreeFile(Context pContext, int res_id) throws IOException {
        // read file from raw
        InputStream inStream = pContext.getResources().openRawResource(res_id);
        LineNumberReader liner = new LineNumberReader(
                new InputStreamReader(inStream));
        String content;
        FileOutputStream fOut = pContext.openFileOutput("tree.xml", Context.MODE_PRIVATE);
        try {
        	TreeReplacer replacer = TreeReplacer.getTreeReplacer(pContext, res_id);
        	while ((content = liner.readLine()) != null) {
        		content += "\n";
        		content = replacer.process(content);
        		fOut.write(content.getBytes());
        	}
        } catch (NoSuchTreeException e) {
            e.printStackTrace();
        }
        liner.close();
        fOut.close();
    }

    // split the "/"-separated child list stored at the given node
    public static ArrayList<String> getAllChildURIs(VdmTree pTree, String pTreePath) {
        // Returns an empty list for a null tree, a missing value or a VdmException. String.split
        // drops trailing empty parts, so A/B/ gives A and B, while a leading slash yields an empty
        // first element.
        ArrayList<String> ret = new ArrayList<String>();

        String subNode = null;
        String[] sAry = null;
        if (pTree != null) {
            try {
                subNode = pTree.getStringValue(pTreePath);
                if (subNode != null) sAry = subNode.split("/");

                if (sAry != null) {
                    for (String s : sAry) ret.add(s);
                }
            } catch (VdmException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public static void waitforCall() {
        // block until no call is active
        TelephonyManager telephonyManager = TelephonyManager.getDefault();
        if (telephonyManager != null) {
            // Any state above idle, ringing or off-hook, keeps the caller blocked, polling every 3
            // seconds; an interrupt does not end the wait.
            while (telephonyManager.getCallState() > TelephonyManager.CALL_STATE_IDLE) {
                Log.d("CMUtils", "in call.. waiting....");
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static void clearCache() {
    	File cacheDir = new File("/cache");
		// File.delete removes only files and empty directories, so non-empty subdirectories
		// remain.
		for (File childf : cacheDir.listFiles()) {
			childf.delete();
		}
    }

    /**
     * Returns true only for an unflagged intent whose push_time parses to a positive value already
     * stored in the registry. A new positive time instead flags the intent and is stored, so a
     * first intent with push_time 12345 returns false and a second one returns true. Flagged
     * intents, and missing, non-positive or unparseable times, return false.
     */
    public static boolean hasProcessed(Intent intent, CMCRegistryManager regMgr) {
        String time = intent.getExtras().getString("push_time");

        // skip intents already flagged as parsed
        if (intent.getBooleanExtra("com.teltario.cm.intent_has_parsed", false) == false) {
            // this is a new intent but we should check timestamp
            if ((time != null && !TextUtils.isEmpty(time))) {
                try {
                    long ltime = Long.parseLong(time);
                    if (ltime > 0) {
                        long[] pushTime = regMgr.getPushTime();
                        for (int i = 0; i < pushTime.length; i++) {
                            if (ltime == pushTime[i])
                                return true;
                        }
                        intent.putExtra("com.teltario.cm.intent_has_parsed", true);
                        regMgr.setPushTime(ltime);
                        return false;
                    }
                    CMLog.logD("CMUtils", "time is empty: " + time);
                } catch (NumberFormatException e) {
                    CMLog.logD("CMUtils", "time format error: " + time);
                }
            } else {
                CMLog.logD("CMUtils", "time is empty: " + time);
            }
        }
        return false;
    }

    /**
     * Mutates and returns its argument, which is why hasExpired passes a clone.
     */
    private static Calendar getExpireCalc(Calendar cal_after) {
        cal_after.add(Calendar.DATE, 20);
        return cal_after;
    }

	public static boolean hasExpired(Intent intent) {
		boolean ret = false;
		String time = intent.getExtras().getString("push_time");

		// current system time
		Calendar now = Calendar.getInstance();
		try {
			// convert the push time to a Calendar
			Calendar calPushTime = Calendar.getInstance();
			// The comparison uses instants, so the zone only governs the day arithmetic; a fixed
			// offset has no daylight shift, so 20 days is always 1,728,000,000 ms.
			calPushTime.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			calPushTime.setTimeInMillis(Long.parseLong(time));

			//set the expire time
			Calendar calPushTimeExpired = (Calendar) calPushTime.clone();
			calPushTimeExpired = getExpireCalc(calPushTimeExpired);

			//determine if the current time is later than expire time
			if (now.after(calPushTimeExpired) == true) {
				ret = true;
			}

		} catch (NumberFormatException e) {
			CMLog.logD("CMUtils", "time format error: " + time);
			// A missing or unparseable push_time counts as expired, since Long.parseLong(null)
			// also throws NumberFormatException.
			ret = true;
		}
		return ret;
	}
}
