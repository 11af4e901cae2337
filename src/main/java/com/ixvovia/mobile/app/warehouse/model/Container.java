/*
 * Describes one container: an id, an ot string, a status id, a type given as both text and id, an
 * optional MasterGuide and an epl string. It can cross Android component boundaries as a Parcel or
 * go through Java serialization. writeToParcel and the Parcel constructor handle the seven fields
 * in one fixed order. CREATOR is the hook the Parcelable contract uses to rebuild an instance from
 * that stream.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Container implements Parcelable, Serializable {

    private int id;

    private String ot;

    private int status_id;

    private String container_type;

    private int container_type_id;

    private MasterGuide masterGuide;

    private String epl;

    /**
     * Reads int, string, int, string, int, parcelable, string, exactly as writeToParcel writes
     * them; any mismatch shifts every later field without an error.
     */
    protected Container(Parcel in) {
        this.id = in.readInt();
        this.ot = in.readString();
        this.status_id = in.readInt();
        this.container_type = in.readString();
        this.container_type_id = in.readInt();
        // The MasterGuide class loader lets readParcelable locate MasterGuide's CREATOR; a
        // masterGuide written as null comes back as null.
        this.masterGuide = in.readParcelable(MasterGuide.class.getClassLoader());
        this.epl = in.readString();
    }

    public static final Creator<Container> CREATOR = new Creator<Container>() {
        @Override
        public Container createFromParcel(Parcel in) {
            return new Container(in);
        }

        @Override
        public Container[] newArray(int size) {
            return new Container[size];
        }
    };

    public Container() {
    }

    /**
     * container_type, masterGuide and epl stay null here and container_type_id stays 0.
     */
    public Container(int id, String ot, int status_id) {
        this.id = id;
        this.ot = ot;
        this.status_id = status_id;
    }

    /**
     * epl is not set by this constructor and stays null until setEpl.
     */
    public Container(int id, String ot, int status_id, String container_type, int container_type_id, MasterGuide masterGuide) {
        this.id = id;
        this.ot = ot;
        this.status_id = status_id;
        this.container_type = container_type;
        this.container_type_id = container_type_id;
        this.masterGuide = masterGuide;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOt() {
        return ot;
    }

    public void setOt(String ot) {
        this.ot = ot;
    }

    public int getStatus_id() {
        return status_id;
    }

    public void setStatus_id(int status_id) {
        this.status_id = status_id;
    }

    public String getContainer_type() {
        return container_type;
    }

    public void setContainer_type(String container_type) {
        this.container_type = container_type;
    }

    public int getContainer_type_id() {
        return container_type_id;
    }

    public void setContainer_type_id(int container_type_id) {
        this.container_type_id = container_type_id;
    }

    public MasterGuide getMaster_guide() {
        return masterGuide;
    }

    public void setMasterGuide(MasterGuide masterGuide) {
        this.masterGuide = masterGuide;
    }

    public String getEpl() {
        return epl;
    }

    public void setEpl(String epl) {
        this.epl = epl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.ot);
        dest.writeInt(this.status_id);
        dest.writeString(this.container_type);
        dest.writeInt(this.container_type_id);
        // Passes the caller's flags on so the nested MasterGuide is written under the same flags
        // as this container.
        dest.writeParcelable(this.masterGuide, flags);
        dest.writeString(this.epl);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
