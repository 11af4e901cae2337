/*
 * Holds one checklist question. The definition fields give its type, text, options and which
 * attachments are needed, and only getters read them. The answer and attachment fields have
 * setters, so they are filled in on this same object.
 */
package com.ixvovia.mobile.app.warehouse.model.Checklist;

import java.util.ArrayList;

/**
 * One question of a checklist section. form_type is one of boolean, select, select_multiple,
 * text, integer, float, date or time; the answer goes in value, and images, video, signature and
 * observation hold what the user attached.
 */
public class Form {
    private String form_type;
    private String description;
    /**
     * These flags are read-only. Their getters mix prefixes: isRequire_image, but
     * getRequires_video and getRequire_signature.
     */
    private boolean required;
    private boolean conditional_question;
    private boolean require_image;
    private boolean requires_video;
    private boolean require_signature;
    private ArrayList<Option> options;
    /**
     * Null until set. It and the attachment fields below are the only parts with setters, so they
     * are what changes as the question is answered.
     */
    private ValueResponse value;
    /**
     * Holds one String per image, and setImages replaces the whole list rather than adding to it.
     */
    private ArrayList<String> images;
    private String video;
    private String signature;
    private String observation;

    public String getForm_type() {
        return form_type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isConditional_question() {
        return conditional_question;
    }

    public boolean isRequire_image() {
        return require_image;
    }

    public boolean getRequires_video() {
        return requires_video;
    }

    public boolean getRequire_signature() {
        return require_signature;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public ValueResponse getValue() {
        return value;
    }

    public void setValue(ValueResponse value) {
        this.value = value;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }
}
