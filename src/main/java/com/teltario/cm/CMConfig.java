/*
 * Holds device-management settings in static fields with built-in defaults, and overwrites some of
 * them from the dm_config XML resource when init is called. The getters return whatever is
 * current, so any read before init sees the defaults. Only the FUMO handler name, FUMO root URI,
 * progress class name and the three boolean flags come from the XML; the LAWMO values always keep
 * their defaults.
 */
package com.teltario.cm;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.android.internal.util.XmlUtils;
import com.teltario.cm.util.CMLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMConfig {

    /**
     * Defaults used until loadDMSettings finds a matching element.
     */
    private static String mFumoHandlerName = "DefaultFumoHandler";
    private static String mLawmoHandlerName = "DefaultLawmoHandler";
    private static String mFumoRootUri = "./FwUpdate/Flash";
    private static String mLawmoRootUri = "./LAWMO";

    private static boolean mAllowCIDMSession = true;
    private static String mProgressClassName = "DefaultNotify";
    private static boolean mAllowShowMoreInfoOnError = true;
    private static boolean mAllowFotaPolling = true;

    public static void init(Context pContext) {
        CMLog.logD("CMConfig", "CMConfig.init()");
        loadDMSettings(pContext);
    }

    private static void loadDMSettings(Context pContext) {
        // The root element must be dm_config. After that, nextElement steps to each start tag, and
        // a null name at the end of the document ends the loop.
        XmlResourceParser lParser = pContext.getResources().getXml(R.xml.dm_config);
        String lTag;
        String lName;
        String lValue;
        String lTextValue;
        try {
            XmlUtils.beginDocument(lParser, "dm_config");
            while(true) {
                XmlUtils.nextElement(lParser);
                lTag = lParser.getName();
                if(null == lTag) break;
                // Only the first attribute is read. An element counts as a setting only when that
                // attribute is named "name" in any case, and its value is matched
                // case-insensitively.
                lName = lParser.getAttributeName(0);
                lValue = lParser.getAttributeValue(0);
                // next() steps into the element's content. Text is used only when it comes
                // straight after the start tag, so an empty element gives null.
                if(lParser.next() == XmlPullParser.TEXT)
                    lTextValue = lParser.getText();
                else
                    lTextValue = null;
                if("name".equalsIgnoreCase(lName)) {
                    if("bool".equals(lTag)) {
                        if("allowClientInitateDMSession".equalsIgnoreCase(lValue)) {
                            // Anything other than "true" in any case, including missing text,
                            // gives false. Example: <bool name="allowFotaPolling">false</bool>
                            // sets mAllowFotaPolling to false.
                            mAllowCIDMSession = "true".equalsIgnoreCase(lTextValue)?true:false;
                            CMLog.logD("CMConfig", "mAllowCIDMSession=" + mAllowCIDMSession);
                        }
                        else if("allowShowMoreInfoOnError".equalsIgnoreCase(lValue)) {
                            mAllowShowMoreInfoOnError = "true".equalsIgnoreCase(lTextValue)?true:false;
                            CMLog.logD("CMConfig", "allowShowMoreInfoOnError=" + mAllowShowMoreInfoOnError);
                        }
                        else if("allowFotaPolling".equalsIgnoreCase(lValue)) {
                            mAllowFotaPolling = "true".equalsIgnoreCase(lTextValue)?true:false;
                            CMLog.logD("CMConfig", "allowFotaPolling=" + mAllowFotaPolling);
                        }
                    }
                    else if("int".equals(lTag)) {
                    }
                    else if("string".equals(lTag)) {
                        if("fumoHandler".equalsIgnoreCase(lValue)) {
                            // A string element with no text sets the field to null.
                            mFumoHandlerName = lTextValue;
                            CMLog.logD("CMConfig", "mFumoHandlerName=" + mFumoHandlerName);
                        }
                        else if("fumoRootUri".equalsIgnoreCase(lValue)) {
                            mFumoRootUri = lTextValue;
                            CMLog.logD("CMConfig", "mFumoRootUri=" + mFumoRootUri);
                        }
                        else if("progressClassName".equalsIgnoreCase(lValue)) {
                            mProgressClassName = lTextValue;
                            CMLog.logD("CMConfig", "mProgressClassName=" + mProgressClassName);
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // A parse or I/O error stops the loop. Settings read before the error keep their new
            // values, and the rest keep their defaults.
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The parser is closed on both success and error paths.
            lParser.close();
        }

    }

    public static String getFumoHandlerName() {
        return mFumoHandlerName;
    }
    public static String getFumoRootUri() {
        return mFumoRootUri;
    }
    public static String getLawmoRootUri() {
        return mLawmoRootUri;
    }

    public static boolean isAllowCIDMSession() {
        return mAllowCIDMSession;
    }

    public static String getProgressClassName() {
        return mProgressClassName;
    }

    public static boolean isAllowShowMoreInfoOnError() {
        return mAllowShowMoreInfoOnError;
    }

    public static boolean isAllowFotaPolling() {
        return mAllowFotaPolling;
    }

}
