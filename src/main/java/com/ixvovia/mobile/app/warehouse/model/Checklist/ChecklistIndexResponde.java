/*
 * Holds a single Checklists object, which is read or replaced only through its getter and setter
 * pair.
 */
package com.ixvovia.mobile.app.warehouse.model.Checklist;

public class ChecklistIndexResponde {
    private Checklists checklist;

    public Checklists getChecklist() {
        return checklist;
    }

    public void setChecklist(Checklists checklist) {
        this.checklist = checklist;
    }
}
