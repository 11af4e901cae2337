/*
 * One answer choice. value is the choice's text, and all three fields only have getters.
 */
package com.ixvovia.mobile.app.warehouse.model.Checklist;

/**
 * A choice of a select form. When conditional, choosing it shows the section whose code is
 * conditional_section.
 */
public class Option {
    private String value;
    private boolean conditional;
    private String conditional_section;

    public String getValue() {
        return value;
    }

    public boolean isConditional() {
        return conditional;
    }

    public String getConditional_section() {
        return conditional_section;
    }
}
