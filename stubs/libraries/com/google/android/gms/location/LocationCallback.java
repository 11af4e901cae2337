package com.google.android.gms.location;

/** Stand-in for Google Play services' LocationCallback: receives the fixes of requestLocationUpdates. */
public class LocationCallback {
    /**
     * Unlike the real class, there is no onLocationAvailability here.
     */
    public void onLocationResult(LocationResult locationResult) {
    }
}
