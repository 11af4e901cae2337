/*
 * Read-only id and text of a product line; there are no setters.
 */
package com.ixvovia.mobile.app.warehouse.model;

public class ProductLine {
    private int id;
    private String line;

    public int getId() {
        return id;
    }

    public String getLine() {
        return line;
    }
}
