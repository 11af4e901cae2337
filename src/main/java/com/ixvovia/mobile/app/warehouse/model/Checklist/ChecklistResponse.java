/*
 * Wraps a list of Checklists in the field checklists; the getter returns the stored list itself
 * rather than a copy.
 */
package com.ixvovia.mobile.app.warehouse.model.Checklist;

import java.util.ArrayList;

public class ChecklistResponse {
    ArrayList<Checklists> checklists;

    public ArrayList<Checklists> getChecklists() {
        return checklists;
    }

    public void setChecklists(ArrayList<Checklists> checklists) {
        this.checklists = checklists;
    }
}
