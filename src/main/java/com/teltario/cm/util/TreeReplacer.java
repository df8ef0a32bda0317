/*
 * Turns a raw tree resource's text into device-specific content. getTreeReplacer maps each known
 * resource ID to a replacer class. process swaps the fixed IMEI string for this device's serial,
 * then passes the result to the do_carrier_require hook, which subclasses override.
 */
package com.teltario.cm.util;

import android.content.Context;

import com.teltario.cm.R;
import com.teltario.cm.exception.NoSuchTreeException;

public class TreeReplacer {

    int mResId;

    /**
     * Read once at construction from UniqueId; subclasses use it in their own substitutions.
     */
    final String serialNumber;

    public TreeReplacer(final Context pContext, final int resId) {
        mResId = resId;
        serialNumber = UniqueId.getInstance(pContext).getId();
    }

    public static TreeReplacer getTreeReplacer(final Context pContext,
            final int resId) throws NoSuchTreeException {
        TreeReplacer ret;
        // An unknown resource ID throws NoSuchTreeException instead of falling back to a default
        // replacer.
        switch (resId) {
        case R.raw.tree:
        case R.raw.treeasusdev:
            ret = new AsusTreeReplacer(pContext, resId);
            CMLog.logD("TreeReplacer", "use AsusTreeReplacer");
            break;
        case R.raw.treedev:
        case R.raw.treetmodev:
            ret = new TestTreeReplacer(pContext, resId);
            CMLog.logD("TreeReplacer", "use TestTreeReplacer");
            break;
        case R.raw.treemform:
        case R.raw.treesgs:
        case R.raw.treesgstw:
            ret = new TreeReplacer(pContext, resId);
            CMLog.logD("TreeReplacer", "use TreeReplacer");
            break;
        case R.raw.treetelus:
            ret = new TelUsTreeReplacer(pContext, resId);
            CMLog.logD("TreeReplacer", "use TelUsTreeReplacer");
            break;
        case R.raw.treetmo:
        case R.raw.treetmolab:
            ret = new TmoTreeReplacer(pContext, resId);
            CMLog.logD("TreeReplacer", "use TmoTreeReplacer");
            break;
        default:
            throw new NoSuchTreeException();
        }

        return ret;
    }

    /**
     * Identity hook; it is package-private, so only subclasses in the same package can override
     * it.
     */
    String do_carrier_require(String content) {
        return content;
    }

    String process(String content) {
        if (content.contains("IMEI:352356028791235")) {
            content = content.replace("IMEI:352356028791235",
                    "IMEI:" + serialNumber);
        }

        // Runs after the IMEI step, so carrier replacements see content that already contains the
        // serial.
        content = do_carrier_require(content);

        return content;
    }

}
