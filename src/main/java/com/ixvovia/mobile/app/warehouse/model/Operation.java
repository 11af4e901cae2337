/*
 * Describes one operation: its id, a status id, a type, a deposit, a vehicle result, a planned
 * duration and a start time string. The three constants name the status values 1, 2 and 3 that
 * operation_status_id can be compared with, though the field accepts any int. It crosses Android
 * components as a Parcel: the primitives are written first, then three nested Parcelables, then
 * the string. The Parcel constructor reads them back in that same order.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Operation implements Parcelable, Serializable {
    // Static status definition
    public static final int OPERATION_STATUS_NOT_STARTED = 1;
    public static final int OPERATION_STATUS_STARTED     = 2;
    public static final int OPERATION_STATUS_FINISHED    = 3;

    private int id;

    private OperationType operation_type;

    private int operation_status_id;

    private Deposit deposit;

    private VehicleResult vehicle_result;

    /**
     * A double, so it is parceled with writeDouble and readDouble; changing its type means
     * changing both methods.
     */
    private double planned_duration;

    /**
     * Stored as plain text; nothing in this class parses or checks its format.
     */
    private String start_time_utc;

    /**
     * Each nested object is rebuilt through its own CREATOR, found via its class loader; a null
     * written for any of them comes back as null.
     */
    protected Operation(Parcel in) {
        this.id = in.readInt();
        this.operation_status_id = in.readInt();
        this.planned_duration = in.readDouble();
        this.operation_type = in.readParcelable(OperationType.class.getClassLoader());
        this.deposit = in.readParcelable(Deposit.class.getClassLoader());
        this.vehicle_result = in.readParcelable(VehicleResult.class.getClassLoader());
        this.start_time_utc = in.readString();
    }

    public static final Creator<Operation> CREATOR = new Creator<Operation>() {
        @Override
        public Operation createFromParcel(Parcel in) {
            return new Operation(in);
        }

        @Override
        public Operation[] newArray(int size) {
            return new Operation[size];
        }
    };

    /**
     * operation_status_id starts at 0, which matches none of the three status constants until set.
     */
    public Operation() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOperation_status_id() {
        return operation_status_id;
    }

    public void setOperation_status_id(int operation_status_id) {
        this.operation_status_id = operation_status_id;
    }

    public double getPlanned_duration() {
        return planned_duration;
    }

    public void setPlanned_duration(double planned_duration) {
        this.planned_duration = planned_duration;
    }

    public OperationType getOperation_type() {
        return operation_type;
    }

    public void setOperation_type(OperationType operation_type) {
        this.operation_type = operation_type;
    }

    public Deposit getDeposit() {
        return deposit;
    }

    public void setDeposit(Deposit deposit) {
        this.deposit = deposit;
    }

    public VehicleResult getVehicle_result() {
        return vehicle_result;
    }

    public void setVehicle_result(VehicleResult vehicle_result) {
        this.vehicle_result = vehicle_result;
    }

    public String getStart_time_utc() {
        return start_time_utc;
    }

    public void setStart_time_utc(String start_time_utc) {
        this.start_time_utc = start_time_utc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.operation_status_id);
        dest.writeDouble(this.planned_duration);
        dest.writeParcelable(this.operation_type, flags);
        dest.writeParcelable(this.deposit, flags);
        dest.writeParcelable(this.vehicle_result, flags);
        dest.writeString(this.start_time_utc);
    }
}
