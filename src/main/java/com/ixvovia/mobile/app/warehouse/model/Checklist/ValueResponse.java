/*
 * Carries one answer value as text, as a boolean or as a list of options. Each one-argument
 * constructor fills exactly one of the three fields and leaves the other two null, so a reader can
 * tell the answer type by which field is set.
 */
package com.ixvovia.mobile.app.warehouse.model.Checklist;

import java.util.ArrayList;

public class ValueResponse {
    public ValueResponse() {
    }

    public ValueResponse(ArrayList<Option> value_options) {
        this.value_options = value_options;
    }

    public ValueResponse(Boolean value_bool) {
        this.value_bool = value_bool;
    }

    public ValueResponse(String value_text) {
        this.value_text = value_text;
    }

    String value_text;
    /**
     * Boxed Boolean, so an unset answer stays null rather than false.
     */
    Boolean value_bool;
    ArrayList<Option> value_options;

    public String getValue_text() {
        return value_text;
    }

    public void setValue_text(String value_text) {
        this.value_text = value_text;
    }

    public Boolean getValue_bool() {
        return value_bool;
    }

    public void setValue_bool(Boolean value_bool) {
        this.value_bool = value_bool;
    }

    public ArrayList<Option> getValue_options() {
        return value_options;
    }

    public void setValue_options(ArrayList<Option> value_options) {
        this.value_options = value_options;
    }
}
