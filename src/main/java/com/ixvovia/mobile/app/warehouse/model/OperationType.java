/*
 * Wraps an operation type's name so it can be put in a Parcel or Java-serialized.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class OperationType implements Parcelable, Serializable {
    private String name;

    public OperationType() {
    }

    /**
     * Reads back the single string writeToParcel writes. Any field added later must be written and
     * read in the same order.
     */
    protected OperationType(Parcel in) {
        this.name = in.readString();
    }

    public static final Creator<OperationType> CREATOR = new Creator<OperationType>() {
        @Override
        public OperationType createFromParcel(Parcel in) {
            return new OperationType(in);
        }

        @Override
        public OperationType[] newArray(int size) {
            return new OperationType[size];
        }
    };

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
    }
}
