/*
 * Built with all four values at once. Only timestamp and user_id have getters, so latitude and
 * longitude are reached only through the serialized JSON.
 */
package com.ixvovia.mobile.app.warehouse.model;

/**
 * Content of the signature QR, serialized with Gson and encrypted. The field names are the JSON
 * keys every reader of the QR expects; timestamp is in epoch milliseconds.
 */
public class QRObject {
    private long timestamp;
    private double latitude;
    private double longitude;
    private int user_id;

    public QRObject(long timestamp, double latitude, double longitude, int user_id) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.user_id = user_id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getUser_id() {
        return user_id;
    }
}
