/*
 * Groups the forms of one checklist part under a code, a title and a description. is_visible is
 * its only field with a setter, so showing or hiding a conditional section changes this object
 * itself. The forms list is returned as it is, not copied.
 */
package com.ixvovia.mobile.app.warehouse.model.Checklist;

import java.util.ArrayList;

/**
 * A conditional section is shown only while is_visible is true.
 */
public class Section {
    private String code;
    private String title;
    private String description;
    private boolean is_conditional;
    private boolean is_visible;
    private ArrayList<Form> forms;

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isIs_conditional() {
        return is_conditional;
    }

    public boolean getIs_visible() {
        return is_visible;
    }

    public void setIs_visible(boolean is_visible) {
        this.is_visible = is_visible;
    }

    public ArrayList<Form> getForms() {
        return forms;
    }
}
