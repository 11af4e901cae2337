/*
 * Pairs a code with a text that Gson maps from the JSON key description into the field type; the
 * constructor sets both values, and either setter can change them afterwards.
 */
package com.ixvovia.mobile.app.warehouse.model;

import com.google.gson.annotations.SerializedName;

public class RetentionObject {


    private String code;



    @SerializedName("description")
    private String type;

    public RetentionObject(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
