/*
 * Holds one item of an order with its id, code, load status, zone and vehicle code, and can pass
 * between screens in a Parcel or be Java-serialized. Load status, zone and vehicle code have
 * setters, so they change on this object, while id and code stay as read.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Item of an Order. load_status_id 20 means received.
 */
public class IxvoviaItem implements Parcelable, Serializable {
    private int id;
    private String code;
    private int load_status_id;
    private String zone;
    private String vehicle_code;

    public IxvoviaItem() {
    }

    /**
     * Reads id, code, load_status_id, zone and vehicle_code in exactly the order writeToParcel
     * writes them. The int and String reads must match position by position, or fields get each
     * other's data.
     */
    protected IxvoviaItem(Parcel in) {
        this.id = in.readInt();
        this.code = in.readString();
        this.load_status_id = in.readInt();
        this.zone = in.readString();
        this.vehicle_code = in.readString();
    }

    public static final Creator<IxvoviaItem> CREATOR = new Creator<IxvoviaItem>() {
        @Override
        public IxvoviaItem createFromParcel(Parcel in) {
            return new IxvoviaItem(in);
        }

        @Override
        public IxvoviaItem[] newArray(int size) {
            return new IxvoviaItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public int getLoad_status_id() {
        return load_status_id;
    }

    public void setLoad_status_id(int load_status_id) {
        this.load_status_id = load_status_id;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getVehicle_code() {
        return vehicle_code;
    }

    public void setVehicle_code(String vehicle_code) {
        this.vehicle_code = vehicle_code;
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.code);
        dest.writeInt(this.load_status_id);
        dest.writeString(this.zone);
        dest.writeString(this.vehicle_code);
    }
}
