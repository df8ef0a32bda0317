/*
 * Initializes CMConfig with this Application once, when the app process starts.
 */
package com.teltario.cm;

import android.app.Application;

public class CMApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        CMConfig.init(this);
    }
}
