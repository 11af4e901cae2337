/*
 * Holds a deposit's first address line and address name; it can travel in a Parcel or be
 * Java-serialized.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Deposit implements Parcelable, Serializable {
    private String address_1;
    private String address_name;

    public Deposit() {
    }

    /**
     * Reads in the same order writeToParcel writes, address_1 then address_name. A new field must
     * be added to both in the same position.
     */
    protected Deposit(Parcel in) {
        this.address_1 = in.readString();
        this.address_name = in.readString();
    }

    public static final Creator<Deposit> CREATOR = new Creator<Deposit>() {
        @Override
        public Deposit createFromParcel(Parcel in) {
            return new Deposit(in);
        }

        @Override
        public Deposit[] newArray(int size) {
            return new Deposit[size];
        }
    };

    public String getAddress_1() {
        return address_1;
    }

    public String getAddress_name() {
        return address_name;
    }

    @Override
    public int describeContents() {
        // Returns 0 since no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address_1);
        dest.writeString(this.address_name);
    }
}
