/*
 * Holds the list of ActionV2 entries in the field actions_v2, with a getter and a setter that pass
 * the list by reference.
 */
package com.ixvovia.mobile.app.warehouse.model.responses;

import com.ixvovia.mobile.app.warehouse.model.ActionV2;

import java.util.ArrayList;

public class ActionsV2Response {
    private ArrayList<ActionV2> actions_v2;

    public ArrayList<ActionV2> getActions_v2() {
        return actions_v2;
    }

    public void setActions_v2(ArrayList<ActionV2> actions_v2) {
        this.actions_v2 = actions_v2;
    }
}
