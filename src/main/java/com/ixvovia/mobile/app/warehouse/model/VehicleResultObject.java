/*
 * Read-only id and code of a vehicle result; VehicleResultsSearcherDialog uses the code.
 */
package com.ixvovia.mobile.app.warehouse.model;

public class VehicleResultObject {
    private int id;
    private String code;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }
}
