/*
 * Holds a platform's id and name. It is only Parcelable, not Serializable, so it can only be
 * passed as a Parcelable.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Platform implements Parcelable {
    private int id;
    private String name;

    public Platform() {
    }

    /**
     * Reads id then name, the order writeToParcel uses; changing one side alone mixes up the
     * values.
     */
    protected Platform(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Creator<Platform> CREATOR = new Creator<Platform>() {
        @Override
        public Platform createFromParcel(Parcel in) {
            return new Platform(in);
        }

        @Override
        public Platform[] newArray(int size) {
            return new Platform[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }
}
