package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which no registry serves: it sends nothing
 * and only writes each reported exception to the log.
 */
public class Crashlytics {

    private static final String LOGTAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(LOGTAG, "logged exception", throwable);
    }
}
