/*
 * Describes one checklist: its sections, identifiers and flags. Gson annotations map the JSON key
 * body onto sections and accept either checklist_id or id for the numeric id, so both payload
 * shapes fill the same field.
 */
package com.ixvovia.mobile.app.warehouse.model.Checklist;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Checklists {


    private String code;


    @SerializedName("body")
    private ArrayList<Section> sections;
    /**
     * Boxed Integer, so an absent value stays null, while vehicle_id, a plain int, defaults to 0;
     * the setter takes an int, so it can never set null back.
     */
    private Integer address_scenario_id;
    private boolean has_criticality;

    /**
     * Gson reads either key, but when serializing it writes only checklist_id.
     */
    @SerializedName(value = "checklist_id", alternate = "id")
    public int id;
    public String name;
    private int vehicle_id;
    private boolean is_approving;

    public ArrayList<Section> getSections() {
        return sections;
    }

    public void setSections(ArrayList<Section> sections) {
        this.sections = sections;
    }

    public Integer getAddress_scenario_id() {
        return address_scenario_id;
    }

    public void setAddress_scenario_id(int address_scenario_id) {
        this.address_scenario_id = address_scenario_id;
    }

    public boolean isHas_criticality() {
        return has_criticality;
    }

    public void setHas_criticality(boolean has_criticality) {
        this.has_criticality = has_criticality;
    }

    public int getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public boolean isIs_approving() {
        return is_approving;
    }

    public void setIs_approving(boolean is_approving) {
        this.is_approving = is_approving;
    }
}
