package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** Stand-in for Google Play services' LocationResult: the fixes delivered in one callback, oldest first. */
public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * Unlike the real class, there is no getLastLocation here.
     */
    public List<Location> getLocations() {
        return locations;
    }
}
