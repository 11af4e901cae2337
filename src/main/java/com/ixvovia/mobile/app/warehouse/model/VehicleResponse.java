/*
 * Wraps the vehicles list; it starts empty, so a fresh instance returns an empty list.
 */
package com.ixvovia.mobile.app.warehouse.model;

import java.util.ArrayList;

public class VehicleResponse {
    private ArrayList<VehicleObject> vehicles = new ArrayList<>();

    public ArrayList<VehicleObject> getVehicles() {
        return vehicles;
    }
}
