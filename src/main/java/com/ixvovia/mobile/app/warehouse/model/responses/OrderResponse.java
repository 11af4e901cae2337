/*
 * The orders list is a public field, read directly; it starts empty.
 */
package com.ixvovia.mobile.app.warehouse.model.responses;

import com.ixvovia.mobile.app.warehouse.model.Order;

import java.util.ArrayList;

public class OrderResponse {
    public ArrayList<Order> orders = new ArrayList<>();
}
