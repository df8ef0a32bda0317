/*
 * Answers reads of device-management version and device-info nodes, with the kind chosen by a type
 * from 0 to 6 given at construction. The values come from a fixed string, system properties,
 * /proc/version, or a mix joined with "..". Each read builds the value afresh and copies bytes
 * from the offset. write always throws.
 */
package com.teltario.cm.handler;

import android.os.SystemProperties;

import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionHandler implements NodeIoHandler {

    private int mVerType = -1;

    public VersionHandler(int handleType) {
        mVerType = handleType;
    }

    @Override
    public int read(int offset, byte[] data) throws VdmException {

        int readNum = 0;
        byte[] bytes = null;

        CMLog.logD("VersionHandler", "***** mVerType="+mVerType+" *****", false);

        // 0 fixed version, 1 baseband plus kernel, 2 firmware release plus build, 3 hardware, 4
        // model, 5 manufacturer, 6 locale language, and any other type throws.
        switch (mVerType) {
            case 0: {
                String cm_ver = "1.3";
                bytes = cm_ver.getBytes();
            }
            break;

            case 1: {
                String bb_ver =  android.os.SystemProperties.get("gsm.version.baseband", "Unknow");
                String ker_ver = getFormattedKernelVersion().split("@")[0]; //full ver: ker_ver + "@" + mod_ver;
                String ret_ver = bb_ver + ".." + ker_ver;
                bytes = ret_ver.getBytes();
            }
            break;

            case 2: {
                String fw_ver = android.os.SystemProperties.get("ro.build.version.release", "Unknow");
                String build_num = android.os.SystemProperties.get("ro.build.version.incremental", "Unknow");

                // Compared without regard to case. For any other carrier the region, model and
                // product name are joined with "-" and appended after another "..".
                if (android.os.SystemProperties.get("ro.product.carrier").equalsIgnoreCase("TMO")) {
                    String ret_ver = fw_ver + ".." + build_num;
                    bytes = ret_ver.getBytes();
                }
                else {
                    String region = android.os.SystemProperties.get("ro.product.locale.region", "Unknow");
                    String Model = android.os.SystemProperties.get("ro.product.model", "Unknow");
                    String Project = android.os.SystemProperties.get("ro.product.name", "Unknow");
                    String Device_info = region + "-" + Model + "-" + Project;

                    String ret_ver = fw_ver + ".." + build_num + ".." + Device_info;
                    bytes = ret_ver.getBytes();
                }
            }
            break;

            case 3:
                bytes = getHardwareVersion().getBytes();
            break;

            case 4: {
                String mod =  android.os.SystemProperties.get("ro.product.model", "Unknow");
                bytes = mod.getBytes();
            }
            break;

            case 5: {
                String man =  android.os.SystemProperties.get("ro.product.manufacturer", "Unknow");
                bytes = man.getBytes();
            }
            break;

            case 6: {
                String lang =  android.os.SystemProperties.get("ro.product.locale.language", "Unknow");
                bytes = lang.getBytes();
            }
            break;

            default:
                throw new com.teltario.dmlib.vdm.VdmException("Unknow handleType="+mVerType);
        }


        if (bytes == null) {
            CMLog.logD("VersionHandler", "***** bytes is NULL *****", false);
            readNum = 0;
        } else {
            // With no buffer, the full byte length of the value is returned and nothing is copied.
            if (data == null) {
                CMLog.logD("VersionHandler", "***** data is NULL *****", false);
                readNum = bytes.length;
            } else {
                if (bytes != null) CMLog.logD("VersionHandler", "***** bytes is "+ new String(bytes) +" *****", false);

                try {
                    // Returns -1 once offset equals the value's length, and otherwise returns the
                    // number of bytes copied into data.
                    ByteArrayInputStream baIn = new ByteArrayInputStream(bytes, offset, bytes.length - offset);
                    readNum = baIn.read(data, 0, data.length);    //本次读取了多少数据

                    baIn.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }

        return readNum;
    }

    @Override
    public void write(int offset, byte[] data, int totalSize) throws VdmException {
        throw new com.teltario.dmlib.vdm.VdmException("Write Function NOT Implemented!!!");
    }

    /**
     * Only the first line of /proc/version is parsed. If the regex does not match, or an
     * IOException occurs, the method returns "Unavailable".
     */
    private String getFormattedKernelVersion() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);

            String procVersionStr;
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            final String PROC_VERSION_REGEX =
                "\\w+\\s+" + /* ignore: Linux */
                "\\w+\\s+" + /* ignore: version */
                "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                "\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
                "([^\\s]+)\\s+" + /* group 3: #26 */
                "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                CMLog.logE("VersionHandler", "Regex did not match on /proc/version: " + procVersionStr);
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                CMLog.logE("VersionHandler", "Regex match on /proc/version only returned " + m.groupCount() + " groups");
                return "Unavailable";
            } else {
                return (new StringBuilder(m.group(1)).append(m.group(2)).append(" ").append(m.group(3)).toString());
            }
        } catch (IOException e) {
            CMLog.logE("VersionHandler", "IO Exception when getting kernel version for Device Info screen", e);

            return "Unavailable";
        }
    }

    /**
     * The project and board properties are joined with "..", each falling back to "Unknown", e.g.
     * "Unknown..Unknown" when neither is set.
     */
    private String getHardwareVersion() {
        String PRJ_Version =  android.os.SystemProperties.get("PROJECT_NAME", "Unknown");
        String HW_Version =  android.os.SystemProperties.get("BOARD_NUMBER", "Unknown");
        return PRJ_Version + ".." + HW_Version;
    }
}
