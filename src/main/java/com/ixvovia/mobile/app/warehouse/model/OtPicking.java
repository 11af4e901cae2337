/*
 * Holds one picking line with its codes, units, address, check state, phone image flag and phone
 * codes, and can be passed between Android components as a Parcelable. The parcel carries no field
 * names, so writeToParcel and the Parcel constructor must write and read the fields in the same
 * order. CREATOR calls that constructor to rebuild each object and allocates arrays of them.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OtPicking implements Parcelable {
    String code;
    String address_code;
    String schema_code;
    String units;
    String address;
    String complete_code;


    boolean is_checked, has_phone_image;
    /**
     * Starts as an empty list, so callers can add to it before any setter call; the Parcel
     * constructor replaces it with the list read from the parcel.
     */
    ArrayList<String> phone_codes = new ArrayList<>();

    /**
     * Boxed so it can be null; the parcel stores a presence byte before the int so that the null
     * survives the round trip.
     */
    Integer id;

    public static final Creator<OtPicking> CREATOR = new Creator<OtPicking>() {
        @Override
        public OtPicking createFromParcel(Parcel in) {
            return new OtPicking(in);
        }

        @Override
        public OtPicking[] newArray(int size) {
            return new OtPicking[size];
        }
    };
    /**
     * Declared after CREATOR but still written last in writeToParcel and read last in the Parcel
     * constructor.
     */
    String qr_data;

    /**
     * Reads fields in exactly the order writeToParcel writes them: six strings, the check byte,
     * the id presence byte with an optional int, the image byte, the phone code list, then
     * qr_data.
     */
    protected OtPicking(Parcel in) {
        code = in.readString();
        address_code = in.readString();
        schema_code = in.readString();
        units = in.readString();
        address = in.readString();
        complete_code = in.readString();
        is_checked = in.readByte() != 0;
        // A 0 byte means writeToParcel saw a null id and wrote no int, so reading an int here
        // would shift every later field by four bytes.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        has_phone_image = in.readByte() != 0;
        phone_codes = in.createStringArrayList();
        qr_data = in.readString();
    }

    public OtPicking() {

    }

    /**
     * Parameter order differs from field order: complete_code comes first and code fourth;
     * address, id, both flags and qr_data stay at their defaults.
     */
    public OtPicking(String complete_code, String address_code, String schema_code, String code, String units) {
        this.complete_code = complete_code;
        this.code = code;
        this.address_code = address_code;
        this.schema_code = schema_code;
        this.units = units;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields holds a file descriptor.
        return 0;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAddress_code() {
        return address_code;
    }

    public void setAddress_code(String address_code) {
        this.address_code = address_code;
    }

    public String getSchema_code() {
        return schema_code;
    }

    public void setSchema_code(String schema_code) {
        this.schema_code = schema_code;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getComplete_code() {
        return complete_code;
    }

    public void setComplete_code(String complete_code) {
        this.complete_code = complete_code;
    }

    public boolean getIs_checked() {
        return is_checked;
    }

    public void setIs_checked(boolean is_checked) {
        this.is_checked = is_checked;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean getHas_phone_image() {
        return has_phone_image;
    }

    public void setHas_phone_image(boolean has_phone_image) {
        this.has_phone_image = has_phone_image;
    }

    public ArrayList<String> getPhone_codes() {
        return phone_codes;
    }

    public void setPhone_codes(ArrayList<String> phone_codes) {
        this.phone_codes = phone_codes;
    }

    public String getQr_data() {
        return qr_data;
    }

    public void setQr_data(String qr_data) {
        this.qr_data = qr_data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(address_code);
        dest.writeString(schema_code);
        dest.writeString(units);
        dest.writeString(address);
        dest.writeString(complete_code);
        // Each boolean goes as one byte, 1 for true and 0 for false, and the reader turns it back
        // with != 0.
        dest.writeByte((byte) (is_checked ? 1 : 0));
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeByte((byte) (has_phone_image ? 1 : 0));
        dest.writeStringList(phone_codes);
        dest.writeString(qr_data);
    }
}
