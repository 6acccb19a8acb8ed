// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services), which
// no registry serves. Implemented in LocationServices on the framework LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The best last known location, or null when none is available.
     */
    Location getLastLocation(GoogleApiClient client);
}
