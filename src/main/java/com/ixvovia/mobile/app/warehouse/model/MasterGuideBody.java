/*
 * Wraps a list of MasterGuide objects in the field master_guides. The list is public and also has
 * accessors, and the empty constructor leaves it null.
 */
package com.ixvovia.mobile.app.warehouse.model;

import java.util.ArrayList;

public class MasterGuideBody {

    public ArrayList<MasterGuide> master_guides;

    public MasterGuideBody() {
    }

    public MasterGuideBody(ArrayList<MasterGuide> masterGuides) {
        this.master_guides = masterGuides;
    }

    public ArrayList<MasterGuide> getMaster_guides() {
        return master_guides;
    }

    public void setMaster_guides(ArrayList<MasterGuide> master_guides) {
        this.master_guides = master_guides;
    }
}
