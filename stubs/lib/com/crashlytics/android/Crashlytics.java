// Stand-in for com.crashlytics.android.Crashlytics (the Fabric crash-report service), which no
// registry serves. Reported exceptions are written to the Android log instead of a remote service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
