/*
 * Tree replacer whose carrier step leaves content unchanged, so process only substitutes the IMEI.
 */
package com.teltario.cm.util;

import android.content.Context;

class TelUsTreeReplacer extends TreeReplacer {

    public TelUsTreeReplacer(Context pContext, int resId) {
        super(pContext, resId);
    }

    @Override
    String do_carrier_require(String content) {
        // do nothing
        return content;
    }

}
