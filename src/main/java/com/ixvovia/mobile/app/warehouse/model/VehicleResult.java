/*
 * Carries one vehicle code and can go in a Parcel or be Java-serialized. There is no setter, so
 * the code is fixed once read.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class VehicleResult implements Parcelable, Serializable {
    private String vehicle_code;

    public VehicleResult() {
    }

    /**
     * Reads the single string writeToParcel writes; both must change together if a field is added.
     */
    protected VehicleResult(Parcel in) {
        this.vehicle_code = in.readString();
    }

    public static final Creator<VehicleResult> CREATOR = new Creator<VehicleResult>() {
        @Override
        public VehicleResult createFromParcel(Parcel in) {
            return new VehicleResult(in);
        }

        @Override
        public VehicleResult[] newArray(int size) {
            return new VehicleResult[size];
        }
    };

    public String getVehicle_code() {
        return vehicle_code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.vehicle_code);
    }
}
