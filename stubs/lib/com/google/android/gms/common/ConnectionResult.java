// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), which no
// registry serves. The stand-in client never fails to connect, so there is never a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * There is no resolution activity to start, so nothing happens.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
