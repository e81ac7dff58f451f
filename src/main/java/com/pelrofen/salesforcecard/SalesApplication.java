/*
 * Installs the crash handler singleton with the application context at process start, before any
 * activity is created.
 */
package com.pelrofen.salesforcecard;

import android.app.Application;

import com.pelrofen.salesforcecard.util.CrashHandler;

public class SalesApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }
}
