/*
 * Tree replacer whose process returns content untouched, skipping both the IMEI substitution and
 * the carrier step.
 */
package com.teltario.cm.util;

import android.content.Context;

class TestTreeReplacer extends TreeReplacer {

    public TestTreeReplacer(Context pContext, int resId) {
        super(pContext, resId);
    }
    
    @Override
    String process(String content) {
        return content;
    }

}
