/*
 * Handles each request on the IntentService worker thread, one at a time. It checks the extras,
 * asks a Geocoder for one address at the location, and sends back either the joined address lines
 * or an error text. Each request that carries a receiver is answered exactly once; a null intent
 * or a missing receiver ends with no answer.
 */
package com.lanvovio.symphony.classes;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes the Location passed in LOCATION_DATA_EXTRA and answers through the ResultReceiver
 * passed in RECEIVER (DealerForm.startIntentService / AddressResultReceiver). The result code is
 * SUCCESS_RESULT (0) with the address lines joined by the line separator under RESULT_DATA_KEY, or
 * FAILURE_RESULT (1) with an error message under the same key.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "FetchAddressIS";

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    /**
     * Prefix for the three extra keys; senders and the receiver must use these constants to match.
     */
    public static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        // Without a receiver there is nobody to answer.
        if (receiver == null) {
            Log.w(TAG, "No receiver passed, nothing to answer");
            return;
        }

        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        if (location == null) {
            deliverResultToReceiver(receiver, FAILURE_RESULT, "No location data provided");
            return;
        }

        // Stays empty unless an exception is caught, so an empty result with no error becomes "No
        // address found".
        String errorMessage = "";
        List<Address> addresses = null;

        // The default locale sets the language of the returned address lines.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Only the best match is needed.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            // Network or other I/O problems, or no geocoder back end on the device.
            errorMessage = "Service not available";
            Log.e(TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = "Invalid latitude or longitude used";
            Log.e(TAG, errorMessage + ". Latitude = " + location.getLatitude()
                    + ", Longitude = " + location.getLongitude(), illegalArgumentException);
        }

        // Both a caught exception (addresses still null) and a lookup with no match end here; a
        // caught error message is kept over the generic one.
        if (addresses == null || addresses.isEmpty()) {
            if (errorMessage.isEmpty()) {
                errorMessage = "No address found";
            }
            deliverResultToReceiver(receiver, FAILURE_RESULT, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressLines = new ArrayList<>();

            // getMaxAddressLineIndex is the last index, hence <=. An address with no lines gives
            // -1, so an empty string is sent as a success.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressLines.add(address.getAddressLine(i));
            }

            deliverResultToReceiver(receiver, SUCCESS_RESULT,
                    TextUtils.join(System.getProperty("line.separator"), addressLines));
        }
    }

    /**
     * Every answer uses the same key, so the receiver tells success from failure only by
     * resultCode.
     */
    private void deliverResultToReceiver(ResultReceiver receiver, int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        receiver.send(resultCode, bundle);
    }
}
