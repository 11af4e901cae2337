/*
 * Read-only id, name and code of a schema, as listed by SchemaResponse.
 */
package com.ixvovia.mobile.app.warehouse.model;

public class Schema {
    private int id;
    private String name;
    private String code;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
