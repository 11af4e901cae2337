package com.ixvovia.mobile.app.warehouse.model;

import com.google.gson.annotations.SerializedName;

public class RetentionObject {


    private String code;



    /**
     * Read from and written to the "description" key, so the JSON name differs from the field
     * name.
     */
    @SerializedName("description")
    private String Type;

    /**
     * The second argument fills Type despite its name.
     */
    public RetentionObject(String code, String operator) {
        this.code = code;
        Type = operator;
    }

    public String getType() {
        return Type;
    }

    public void setType(String operator) {
        Type = operator;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
