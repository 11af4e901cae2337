/*
 * Represents an order with an id, a code, an address, status and type ids, and two lists of
 * pickups and items. The six status constants name order status values. A Parcel carries the
 * scalar fields first and the two typed lists last, and the Parcel constructor reads them in that
 * same order. Explicit SerializedName keys pin the JSON names of id and code.
 */
package com.ixvovia.mobile.app.warehouse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Order implements Parcelable, Serializable {
    // Order Status ID DEFINITION
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_APPROVE = 2;
    public static final int STATUS_PARTIAL = 3;
    public static final int STATUS_REJECTED = 4;
    /**
     * The values are not contiguous: 1 to 4, then 20 and 17. A range test such as id <=
     * STATUS_REJECTED therefore covers only the first four.
     */
    public static final int STATUS_RECEIVED = 20;
    public static final int STATUS_CANCELED = 17;

    @SerializedName(value = "id")
    private int id;

    /**
     * The explicit key equals the field name, so a Java rename leaves the JSON key code unchanged;
     * id is handled the same way.
     */
    @SerializedName(value = "code")
    private String code;

    private String address_1;

    private int order_status_id;

    private int load_status_id;

    private int order_type_id;

    /**
     * Both lists start empty, so a new Order returns an empty list rather than null until a setter
     * or deserializer replaces it.
     */
    private ArrayList<IxvoviaPickup> pickups = new ArrayList<IxvoviaPickup>();

    private ArrayList<IxvoviaItem> items = new ArrayList<IxvoviaItem>();

    protected Order(Parcel in) {
        this.id = in.readInt();
        this.code = in.readString();
        this.address_1 = in.readString();
        this.order_status_id = in.readInt();
        this.load_status_id = in.readInt();
        this.order_type_id = in.readInt();
        // IxvoviaPickup.CREATOR and IxvoviaItem.CREATOR must read what writeTypedList wrote, in the
        // same pickups-then-items order.
        this.pickups = in.createTypedArrayList(IxvoviaPickup.CREATOR);
        this.items = in.createTypedArrayList(IxvoviaItem.CREATOR);
    }

    /**
     * The field initializers still run, so both lists start empty and order_status_id is 0, which
     * matches no STATUS constant.
     */
    public Order() {

    }

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAddress_1() {
        return address_1;
    }

    public void setAddress_1(String address_1) {
        this.address_1 = address_1;
    }

    public int getOrder_status_id() {
        return order_status_id;
    }

    public void setOrder_status_id(int order_status_id) {
        this.order_status_id = order_status_id;
    }

    public ArrayList<IxvoviaPickup> getPickups() {
        return pickups;
    }

    public void setPickups(ArrayList<IxvoviaPickup> pickups) {
        this.pickups = pickups;
    }

    public ArrayList<IxvoviaItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<IxvoviaItem> items) {
        this.items = items;
    }

    public int getLoad_status_id() {
        return load_status_id;
    }

    public void setLoad_status_id(int load_status_id) {
        this.load_status_id = load_status_id;
    }

    public int getOrder_type_id() {
        return order_type_id;
    }

    public void setOrder_type_id(int order_type_id) {
        this.order_type_id = order_type_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.code);
        dest.writeString(this.address_1);
        dest.writeInt(this.order_status_id);
        dest.writeInt(this.load_status_id);
        dest.writeInt(this.order_type_id);
        // A list set to null is written as a marker that createTypedArrayList turns back into
        // null, not into an empty list.
        dest.writeTypedList(this.pickups);
        dest.writeTypedList(this.items);
    }
}
