/*
 * Wraps the platforms list, which starts empty, so a fresh instance returns an empty list instead
 * of null.
 */
package com.ixvovia.mobile.app.warehouse.model.responses;

import com.ixvovia.mobile.app.warehouse.model.Platform;

import java.util.ArrayList;

public class PlatformResponse {
    private ArrayList<Platform> platforms = new ArrayList<>();

    public ArrayList<Platform> getPlatforms() {
        return platforms;
    }
}
