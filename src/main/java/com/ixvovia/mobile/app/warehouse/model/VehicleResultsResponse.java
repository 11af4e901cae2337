/*
 * Wraps the list of VehicleResultObject entries in the field vehicles, and both gets and sets that
 * list by reference.
 */
package com.ixvovia.mobile.app.warehouse.model;

import java.util.ArrayList;

public class VehicleResultsResponse {


    private ArrayList<VehicleResultObject> vehicles;

    public ArrayList<VehicleResultObject> getVehicles() {
        return vehicles;
    }

    public void setVehicles(ArrayList<VehicleResultObject> vehicles) {
        this.vehicles = vehicles;
    }
}
