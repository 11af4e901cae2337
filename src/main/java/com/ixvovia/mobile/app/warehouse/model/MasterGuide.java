/*
 * Models a master guide record: a code and id, a status as both id and text, received and total
 * counts, an arrival date string, transfer counters and an initialized flag. It moves between
 * Android components as a Parcel, and Container nests it, reading it back through CREATOR. Getters
 * and setters share the fields with no checks, so any count may hold any int, negatives included.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MasterGuide implements Parcelable, Serializable {

    private String code;

    private int id;

    private int status_id;

    private String status;

    /**
     * received and quantity are independent ints; nothing here keeps received at or below
     * quantity.
     */
    private int received;

    private int quantity;

    private String arrival_date;

    private int transferred_amount;

    private int enea_received_amount;

    private int container_to_transfer;

    private boolean initialized;

    /**
     * Leaves the strings null, the ints 0 and initialized false; the caller fills the object
     * through setters.
     */
    public MasterGuide() {
    }

    /**
     * Reads eleven fields in the order writeToParcel writes them. Keep the two in step when adding a
     * field.
     */
    protected MasterGuide(Parcel in) {
        this.code = in.readString();
        this.id = in.readInt();
        this.status_id = in.readInt();
        this.status = in.readString();
        this.received = in.readInt();
        this.quantity = in.readInt();
        // arrival_date travels as plain text, and nothing in this class parses or checks its
        // format.
        this.arrival_date = in.readString();
        this.transferred_amount = in.readInt();
        this.enea_received_amount = in.readInt();
        this.container_to_transfer = in.readInt();
        this.initialized = in.readByte() != 0;
    }

    public static final Creator<MasterGuide> CREATOR = new Creator<MasterGuide>() {
        @Override
        public MasterGuide createFromParcel(Parcel in) {
            return new MasterGuide(in);
        }

        @Override
        public MasterGuide[] newArray(int size) {
            return new MasterGuide[size];
        }
    };

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus_id() {
        return status_id;
    }

    public void setStatus_id(int status_id) {
        this.status_id = status_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getReceived() {
        return received;
    }

    public void setReceived(int received) {
        this.received = received;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getArrival_date() {
        return arrival_date;
    }

    public void setArrival_date(String arrival_date) {
        this.arrival_date = arrival_date;
    }

    public boolean getInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public int getTransferred_amount() {
        return transferred_amount;
    }

    public void setTransferred_amount(int transferred_amount) {
        this.transferred_amount = transferred_amount;
    }

    public int getEnea_received_amount() {
        return enea_received_amount;
    }

    public void setEnea_received_amount(int enea_received_amount) {
        this.enea_received_amount = enea_received_amount;
    }

    public int getContainer_to_transfer() {
        return container_to_transfer;
    }

    public void setContainer_to_transfer(int container_to_transfer) {
        this.container_to_transfer = container_to_transfer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeInt(this.id);
        dest.writeInt(this.status_id);
        dest.writeString(this.status);
        dest.writeInt(this.received);
        dest.writeInt(this.quantity);
        dest.writeString(this.arrival_date);
        dest.writeInt(this.transferred_amount);
        dest.writeInt(this.enea_received_amount);
        dest.writeInt(this.container_to_transfer);
        // Parcel is given no boolean here, so initialized is written as one byte: 1 for true, 0
        // for false. The reader treats any nonzero byte as true.
        dest.writeByte((byte) (this.initialized ? 1 : 0));
    }
}
