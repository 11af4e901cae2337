/*
 * Wraps the schemas list, which starts empty, so a fresh instance returns an empty list.
 */
package com.ixvovia.mobile.app.warehouse.model;

import java.util.ArrayList;

public class SchemaResponse {
    private ArrayList<Schema> schemas = new ArrayList<>();

    public ArrayList<Schema> getSchemas() {
        return schemas;
    }
}
