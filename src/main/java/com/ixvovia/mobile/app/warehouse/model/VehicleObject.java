/*
 * Read-only id and code of a vehicle; VehicleSearcherDialog uses the code.
 */
package com.ixvovia.mobile.app.warehouse.model;

public class VehicleObject {
    private int id;
    private String code;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }
}
