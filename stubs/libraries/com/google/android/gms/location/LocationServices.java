package com.google.android.gms.location;

import android.content.Context;

/** Stand-in for Google Play services' LocationServices: hands out the LocationManager-backed client. */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
