/*
 * Holds several typed lists as one response object. Each setter stores the list it is given, and
 * each getter hands back that same list, so a caller that edits a returned list also edits the
 * response. There are two ways to build one: the five-list constructor, or the empty constructor
 * followed by setters.
 */
package com.ixvovia.mobile.app.warehouse.model;

import java.util.List;

public class AtoResponse {

    private List<SchemaObject> schemas;

    private List<TravelObject> travels;

    private List<RetentionObject> retentions;

    private List<DriverObject> drivers;

    private List<VehicleObject> vehicles;

    private List<ContainerType> container_types;

    /**
     * container_statuses and master_guides_statuses share the element type Status_ato, so the
     * compiler cannot catch one list being passed where the other is meant.
     */
    private List<Status_ato> container_statuses;

    private List<Status_ato> master_guides_statuses;


    /**
     * Leaves all eight lists null until their setters are called.
     */
    public AtoResponse() {
    }

    /**
     * Sets only five of the eight lists. container_types, container_statuses and
     * master_guides_statuses stay null until their setters run, so readers of those three getters
     * must handle null.
     */
    public AtoResponse(List<SchemaObject> schemas, List<TravelObject> travels, List<RetentionObject> retentions, List<DriverObject> drivers, List<VehicleObject> vehicles) {
        this.schemas = schemas;
        this.travels = travels;
        this.retentions = retentions;
        this.drivers = drivers;
        this.vehicles = vehicles;
    }

    public List<SchemaObject> getSchemas() {
        return schemas;
    }

    public void setSchemas(List<SchemaObject> schemas) {
        this.schemas = schemas;
    }

    public List<TravelObject> getTravels() {
        return travels;
    }

    public void setTravels(List<TravelObject> travels) {
        this.travels = travels;
    }

    public List<RetentionObject> getRetentions() {
        return retentions;
    }

    public void setRetentions(List<RetentionObject> retentions) {
        this.retentions = retentions;
    }

    public List<DriverObject> getDrivers() {
        return drivers;
    }

    public void setDrivers(List<DriverObject> drivers) {
        this.drivers = drivers;
    }

    public List<VehicleObject> getVehicles() {
        return vehicles;
    }

    public void setVehicles(List<VehicleObject> vehicles) {
        this.vehicles = vehicles;
    }

    public List<ContainerType> getContainer_types() {
        return container_types;
    }

    public void setContainer_types(List<ContainerType> container_types) {
        this.container_types = container_types;
    }

    public List<Status_ato> getContainer_statuses() {
        return container_statuses;
    }

    public void setContainer_statuses(List<Status_ato> container_statuses) {
        this.container_statuses = container_statuses;
    }

    public List<Status_ato> getMaster_guides_statuses() {
        return master_guides_statuses;
    }

    public void setMaster_guides_statuses(List<Status_ato> master_guides_statuses) {
        this.master_guides_statuses = master_guides_statuses;
    }
}
