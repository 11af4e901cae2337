/*
 * Wraps the operations list, which starts empty, so a fresh instance returns an empty list rather
 * than null.
 */
package com.ixvovia.mobile.app.warehouse.model.responses;

import com.ixvovia.mobile.app.warehouse.model.Operation;

import java.util.ArrayList;

public class OperationsResponse {
    private ArrayList<Operation> operations = new ArrayList<>();

    public ArrayList<Operation> getOperations() {
        return operations;
    }
}
