package com.ixvovia.mobile.app.warehouse.model;

/**
 * Read-only code and name pair; nothing in this class sets them.
 */
public class ActionV2 {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
