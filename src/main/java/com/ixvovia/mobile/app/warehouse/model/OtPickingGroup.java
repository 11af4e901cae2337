/*
 * Groups several OtPicking lines that share codes and an address, and keeps their total units,
 * vehicle code, position and postal code zone alongside the list of lines. The list starts empty
 * and is handed out and replaced by reference, so changes made through getOtPickingArrayList alter
 * this group's own list directly.
 */
package com.ixvovia.mobile.app.warehouse.model;

import java.util.ArrayList;

public class OtPickingGroup {
    String code;
    String address_code;
    String schema_code;
    /**
     * A plain int stored on its own; nothing in this class sums the units of the lines in the
     * list, so the two can disagree.
     */
    int total_units;
    String address;
    boolean is_checked;
    String vehicle_code;
    /**
     * Boxed Integer, so a group with no assigned position stays null instead of 0.
     */
    Integer position;
    String postal_code_zone;


    public OtPickingGroup() {
    }

    /**
     * Parameter order differs from field order: address_code comes first and code third;
     * total_units is stored as given without checking it against the lines.
     */
    public OtPickingGroup(String address_code, String schema_code, String code, int total_units) {
        this.code = code;
        this.address_code = address_code;
        this.schema_code = schema_code;
        this.total_units = total_units;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAddress_code() {
        return address_code;
    }

    public void setAddress_code(String address_code) {
        this.address_code = address_code;
    }

    public String getSchema_code() {
        return schema_code;
    }

    public void setSchema_code(String schema_code) {
        this.schema_code = schema_code;
    }

    public int getTotal_units() {
        return total_units;
    }

    public void setTotal_units(int total_units) {
        this.total_units = total_units;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ArrayList<OtPicking> getOtPickingArrayList() {
        return otPickingArrayList;
    }

    public void setOtPickingArrayList(ArrayList<OtPicking> otPickingArrayList) {
        this.otPickingArrayList = otPickingArrayList;
    }

    /**
     * Declared below its accessors but still initialized at construction, so getOtPickingArrayList
     * never returns null unless a caller sets null.
     */
    ArrayList<OtPicking> otPickingArrayList = new ArrayList<>();

    public String getVehicle_code() {
        return vehicle_code;
    }

    public void setVehicle_code(String vehicle_code) {
        this.vehicle_code = vehicle_code;
    }



    public boolean getIs_checked() {
        return is_checked;
    }

    public void setIs_checked(boolean is_checked) {
        this.is_checked = is_checked;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getPostal_code_zone() {
        return postal_code_zone;
    }

    public void setPostal_code_zone(String postal_code_zone) {
        this.postal_code_zone = postal_code_zone;
    }
}
