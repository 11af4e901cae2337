/*
 * Pairs one status id with a list of containers; with no getters or setters, the constructor is
 * the only way to fill it.
 */
package com.ixvovia.mobile.app.warehouse.model;

import java.util.ArrayList;

public class ChangeStatusContainerBody {

    private int status_id;

    private ArrayList<Container> containers;

    public ChangeStatusContainerBody(int status_id, ArrayList<Container> containers) {
        this.status_id = status_id;
        this.containers = containers;
    }
}
