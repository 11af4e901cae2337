/*
 * Wraps one Checklists object under the field name checklist_result, set by the constructor and
 * replaceable later through the setter.
 */
package com.ixvovia.mobile.app.warehouse.model.Checklist;

public class ChecklistResult {
    Checklists checklist_result;

    public ChecklistResult(Checklists checklist_result) {
        this.checklist_result = checklist_result;
    }

    public Checklists getChecklist_result() {
        return checklist_result;
    }

    public void setChecklist_result(Checklists checklist_result) {
        this.checklist_result = checklist_result;
    }
}
