/*
 * Applies one pending parental-lock command, stored as a "-"-separated string at a
 * device-management node, to a settings provider owned by another app, then reports that
 * provider's settings back on the status. execute parses the string with LockdataParse and
 * inserts, deletes or updates rows through a ContentResolver. It then queries every row except the
 * password, wifi-guard and account keys and adds each row as a status Item. isLockTimeNow compares
 * today's enabled TIME rows with the clock, and together with the enable flag and mode read back
 * it picks the status code. Resetting the node to "ORI" at the end makes the next call skip the
 * apply step.
 */
package com.teltario.cm.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.location.LocmoStatus;
import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.message.common.Target;
import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.VdmException;

import java.util.ArrayList;

/**
 * Help to exchange parent control data between device and server
 *
 */
public class ParentControlHandler implements NodeExecuteHandler {
    /**
     * Applies a pending parental-lock command from node ./ParentControl/addData to the settings
     * provider of package com.teltario.pl, then reports the stored settings back as status items. The
     * status code tells whether a network-mode lock covers the current moment.
     */
    private Context mContext;
    /**
     * Column order of a TIME row: 0 id, 1 begin, 2 end (both "HH:MM" text, as isLockTimeNow parses
     * them), 3 checked, 4 to 10 Monday to Sunday. getLockTime serializes a row in this order and
     * addLockData maps incoming fields by the same index, so the server's field order must match
     * this array.
     */
    private static final String[] TIME_SUPPORT_COLUMNS = {
            "_id",
            "_begin",
            "_end",
            "_checked",
            "_mon",
            "_tue",
            "_wen",
            "_thu",
            "_fri",
            "_sat",
            "_sun"
    };
    /**
     * Assigned in execute, not in the constructor.
     */
    private CMCRegistryManager mRegMgr;

    public ParentControlHandler(Context pContext) {
        mContext = pContext;
    }

    @Override
    public void execute(Status status, String correlator)
            throws VdmException {
        DMLog.logD("ParentControlHandler","======== Start sync parent lock data ========");
        try {
            // A single table holds both TIME rows and key/value rows, where _key names a setting
            // and _data holds its value.
            Uri set_uri = Uri.withAppendedPath(Uri.parse("content://parent_lock"), "ap_setting");
            // Throws NameNotFoundException when the package is absent, which the catch at the end
            // handles; the status then gets no items and no code, and the node keeps its value.
            Context otherAppContext = mContext.createPackageContext("com.teltario.pl", Context.CONTEXT_IGNORE_SECURITY);
            ContentResolver resolver = otherAppContext.getContentResolver();

            // Holds either "ORI", meaning nothing is pending, or a command string for
            // LockdataParse.
            String serverSetData = DMTree.getDMTree().getStringValue("./ParentControl/addData");
            mRegMgr = CMCRegistryManager.getInstance(mContext);
            // Cleared before processing and set to 1 only once a command has been applied.
            mRegMgr.setParentControlStart(0);
            boolean isNowLock = false;
            // With no pending command, the settings are still reported below, but isNowLock stays
            // false, so the code is plain success.
            if (serverSetData != null && !"ORI".equals(serverSetData)) {
                LockdataParse lockData = new LockdataParse(serverSetData);
                String curCmd = lockData.getCmd();
                DMLog.logD("ParentControlHandler", "======== curCmd:" + curCmd + " ========");
                // The new row is tagged USER and gets its fields from index 1 on, so any id sent
                // by the server is not written.
                if ("ADD".equals(curCmd)) {
                    ArrayList<String> timeData = lockData.getTimeData();
                    ContentValues cv = new ContentValues();

                    cv.put("_type", "USER");
                    cv.put("_key", "TIME");
                    addLockData(cv, timeData);
                    resolver.insert(set_uri, cv);

                } else if("DELETE".equals(curCmd)) {
                    ArrayList<String> timeData = lockData.getTimeData();
                    // The first time field is the row id, and the _type filter limits the delete
                    // to USER rows.
                    String delId = timeData.get(0);
                    if (delId != null && !"".equals(delId)) {
                        resolver.delete(set_uri, "_id=? AND _type=?", new String[]{delId, "USER"});
                    }
                } else if("UPDATE".equals(curCmd)) {
                    ArrayList<String> timeData = lockData.getTimeData();

                    // The row is matched by _id alone, and since addLockData sets only time
                    // columns, its _type and _key stay as they were.
                    String updateId = timeData.get(0);
                    ContentValues cv = new ContentValues();
                    addLockData(cv, timeData);
                    resolver.update(set_uri, cv, "_id=?", new String[]{updateId});
                } else if("CHANGE".equals(curCmd)) {

                    // The same ContentValues is reused, and the second put replaces _data, so each
                    // update writes only its own value.
                    ContentValues cv = new ContentValues();
                    String enable = lockData.getEnable();
                    cv.put("_data", enable);
                    resolver.update(set_uri, cv, "_key=?", new String[]{"pl_enable"});

                    String mode = lockData.getMode();
                    cv.put("_data", mode);
                    resolver.update(set_uri, cv, "_key=?", new String[]{"lock_category"});

                    // By this point the mode has already been turned from "0" into "system_mode"
                    // by LockdataParse.
                    if ("0".equals(enable) && "system_mode".equals(mode)) {
                        Intent i = new Intent();
                        i.setClassName("com.teltario.pl", "com.teltario.pl.parentlock.ParentLockService");
                        i.setAction("action_pl_hand_unlock_task");
                        mContext.startService(i);
                    }
                } else if ("CHPW".equals(curCmd)) {
                    // The new password goes into the pinpsword row, a key that the report query
                    // below excludes.
                    ContentValues cv = new ContentValues();
                    String pwChange = lockData.getPw();
                    cv.put("_data", pwChange);
                    resolver.update(set_uri, cv, "_key=?", new String[]{"pinpsword"});
                }

                // Checked after the write, so a period that was just added or updated already
                // counts.
                isNowLock = isLockTimeNow(resolver,set_uri);
                mRegMgr.setParentControlStart(1);
            }

            // These defaults remain when no matching row exists, and then the lock code below
            // cannot be chosen.
            String parentlockEnable = "0";
            String parentlockMode = "0";
            // Every row whose key is not one of these three becomes an item, including keys that
            // the loop does not handle.
            Cursor c = resolver.query(
                    set_uri,
                    null,
                    "_key<>? AND _key<>? AND _key<>?",
                    new String[]{"pinpsword", "need_guard_wifi","pl_account"},
                    null
            );

            try {
                if (c.moveToFirst()) {
                    do {
                        Item item = new Item();
                        String dataKey = c.getString(c.getColumnIndex("_key"));
                        if ("TIME".equals(dataKey)) {
                            item.setTarget(new Target("./TIME"));
                            String timeData = getLockTime(c);
                            item.setData(timeData);
                        }else if("pl_enable".equals(dataKey)){
                            item.setTarget(new Target("./pl_enable"));
                            parentlockEnable = c.getString(c.getColumnIndex("_data"));
                            item.setData(parentlockEnable);
                        }else if("lock_category".equals(dataKey)) {
                            item.setTarget(new Target("./lock_category"));
                            parentlockMode = c.getString(c.getColumnIndex("_data"));
                            item.setData(parentlockMode);
                        }
                        // A row with any other key is still added, as an Item with no target and
                        // no data.
                        status.addItem(item);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Example: a CHANGE of "CHANGE-1-1" stores enable "1" and network_mode, and if a
            // checked TIME row for today covers the current moment, the lock code is sent.
            if(isNowLock && "1".equals(parentlockEnable) && "network_mode".equals(parentlockMode)){
                status.setStatusCode(LocmoStatus.Operation_Succeede_Pl_Lock.getResultCode());
            }else{
                status.setStatusCode(LocmoStatus.Operation_Succeeded.getResultCode());
            }
            // Marks the command as consumed.
            DMTree.getDMTree().replaceStringValue("./ParentControl/addData", "ORI");

            DMLog.logD("ParentControlHandler","======== END PARENT_CONTROL HANDLER ========");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the current cursor row's eleven columns with "-" and no trailing separator, e.g.
     * "5-08:00-12:00-…". The cursor must sit on a TIME row and carry all these columns, which the
     * null projection in execute provides.
     */
    private String getLockTime(Cursor c) {
        StringBuilder lockTimeBuilder = new StringBuilder();

        for (int i = 0; i < TIME_SUPPORT_COLUMNS.length; i++) {
            lockTimeBuilder.append(c.getString(c.getColumnIndex(TIME_SUPPORT_COLUMNS[i])));
            if (i != TIME_SUPPORT_COLUMNS.length - 1) {
                lockTimeBuilder.append("-");
            }
        }
        return lockTimeBuilder.toString();
    }

    /**
     * Fields 1 and 2 are stored as text, and fields from 3 on as booleans that are true only for
     * "1". timeData may hold at most eleven entries, one per column, and a shorter list leaves the
     * later columns out of cv. Example: ["7","22:00","06:30","1","1","0"] sets _begin "22:00",
     * _end "06:30", _checked true, _mon true and _tue false.
     */
    private void addLockData(ContentValues cv, ArrayList<String> timeData) {
        // Skip _id
        for (int i = 1; i < timeData.size(); i++) {
            if (i < 3) {
                cv.put(TIME_SUPPORT_COLUMNS[i], timeData.get(i));
            } else {
                cv.put(TIME_SUPPORT_COLUMNS[i], "1".equals(timeData.get(i)));
            }
        }
    }


    /**
     * Returns true at the first checked TIME row for today's weekday whose window contains the
     * current moment. Begin and end are rebuilt as today's dates from their "HH:MM" text.
     */
    private boolean isLockTimeNow(ContentResolver resolver,Uri set_uri){
        Time nowTime = new Time();
        nowTime.setToNow();

        // The column name is put straight into the selection, so only rows with today's day flag
        // set to 1 match.
        String week = getTodayColumnName(nowTime.weekDay);
        int nowMonthDay = nowTime.monthDay;
        int nowMonth = nowTime.month;
        int nowYear = nowTime.year;

        Cursor c = resolver.query(
                set_uri,
                new String[]{"_begin", "_end"},
                "_key='TIME' AND _checked=1 AND " + week + "=1",
                null,
                null
        );

        try {
            if (c.moveToFirst()) {
                long nowMillis = System.currentTimeMillis();
                do {

                    String targetBegin = c.getString(c.getColumnIndex("_begin"));
                    String targetEnd = c.getString(c.getColumnIndex("_end"));
                    int startHour = Integer.parseInt(targetBegin.split(":")[0]);
                    int startMin = Integer.parseInt(targetBegin.split(":")[1]);
                    int endHour = Integer.parseInt(targetEnd.split(":")[0]);
                    int endMin = Integer.parseInt(targetEnd.split(":")[1]);

                    long minTime = 0;
                    long maxTime = 0;

                    // The arguments are second, minute, hour, monthDay, month, year, so the window
                    // edges fall on whole minutes of today.
                    nowTime.set(0,startMin,startHour,nowMonthDay,nowMonth,nowYear);
                    minTime = nowTime.toMillis(false);

                    nowTime.set(0,endMin,endHour,nowMonthDay,nowMonth,nowYear);
                    maxTime = nowTime.toMillis(false);

                    // Lock period crosses midnight: end time is on the next day
                    if(minTime > maxTime){
                        // Before today's end, the period that began yesterday evening still runs.
                        if(nowMillis < maxTime){
                            return true;
                        }
                        // Example: begin 22:00, end 06:30, now 23:00. The end moves to 06:30
                        // tomorrow, 23:00 lies between the two, and the method returns true. At
                        // 02:00 it already returns true above, since that is before today's 06:30.
                        nowTime.set(0,endMin,endHour,nowMonthDay+1,nowMonth,nowYear);
                        maxTime = nowTime.toMillis(false);
                    }

                    // Both bounds are strict, so exactly the begin or end millisecond does not
                    // count.
                    if((minTime < nowMillis) && (nowMillis < maxTime)){
                        return true;
                    }

                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Maps Time's weekday constants to the day columns, including the "_wen" spelling used in
     * TIME_SUPPORT_COLUMNS.
     */
    private String getTodayColumnName(int timeWeekDay){

        String weekColumnName = null;

        switch(timeWeekDay){
            case Time.SUNDAY:
                weekColumnName = "_sun";
                break;
            case Time.MONDAY:
                weekColumnName = "_mon";
                break;
            case Time.TUESDAY:
                weekColumnName = "_tue";
                break;
            case Time.WEDNESDAY:
                weekColumnName = "_wen";
                break;
            case Time.THURSDAY:
                weekColumnName = "_thu";
                break;
            case Time.FRIDAY:
                weekColumnName = "_fri";
                break;
            case Time.SATURDAY:
                weekColumnName = "_sat";
                break;
            default:
                weekColumnName = null;
                break;
        }

        return weekColumnName;
    }

    /**
     * Splits a command string on "-". For any command but CHPW the fields are cmd, enable, mode,
     * then the time fields, and a mode of "0" becomes system_mode while any other value becomes
     * network_mode. For CHPW the second field is the password, the other fields stay null and the
     * time list stays empty. Example: "UPDATE-1-1-4-08:00-12:00-1-1-1" gives UPDATE, "1",
     * network_mode and ["4","08:00","12:00","1","1","1"]. The colons in times survive the split,
     * but a password containing "-" keeps only its part before the first dash.
     */
    private class LockdataParse {
        String mCmd = null;
        String mEnable = null;
        String mMode = null;
        String mPwCode = null;
        private ArrayList<String> mTimeData = new ArrayList<String>();

        public LockdataParse(String parameters) {
            String[] locdata = parameters.split("\\-");
            String cmdName = locdata[0];
            if (!"CHPW".equals(cmdName)) {
                mCmd = cmdName;
                mEnable = locdata[1];
                mMode = locdata[2].equals("0") ? "system_mode" : "network_mode";
                for (int i = 3; i < locdata.length; i++) {
                    mTimeData.add(locdata[i]);
                }
            } else {
                mCmd = cmdName;
                mPwCode = locdata[1];
            }
        }

        public String getCmd() {
            return mCmd;
        }

        public String getEnable() {
            return mEnable;
        }

        public String getMode() {
            return mMode;
        }

        public String getPw() {
            return mPwCode;
        }

        public ArrayList<String> getTimeData() {
            return mTimeData;
        }
    }
}
