// Stand-in for com.google.android.gms.common.api.Api (Google Play services), which no registry
// serves: the token naming an API that a GoogleApiClient is built with (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
