/*
 * Wraps the list of ProductLine objects held in the field product_lines, and both returns and
 * replaces that list by reference.
 */
package com.ixvovia.mobile.app.warehouse.model;

import java.util.ArrayList;

public class ProductLinesResponse {


    private ArrayList<ProductLine> product_lines;

    public ArrayList<ProductLine> getProduct_lines() {
        return product_lines;
    }

    public void setProduct_lines(ArrayList<ProductLine> product_lines) {
        this.product_lines = product_lines;
    }

}
