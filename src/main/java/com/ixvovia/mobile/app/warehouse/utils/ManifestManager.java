/*
 * Holds manifest state in one eagerly created shared instance: a JSON request body and a list of
 * picking groups. The list is static and its getter returns the live list, so changes any caller
 * makes to it, such as reordering, are seen by all.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ManifestManager {

    private JsonObject bodyManifest;
    private static ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();

    private static ManifestManager manifestManager = new ManifestManager();

    public static ManifestManager getInstance(){
        return manifestManager;
    }

    public JsonObject getBodyManifest() {
        return bodyManifest;
    }

    public void setBodyManifest(JsonObject bodyManifest) {
        this.bodyManifest = bodyManifest;
    }

    public ArrayList<OtPickingGroup> getOtPickingGroupList() {
        return otPickingGroupList;
    }

    public void setOtPickingGroupList(ArrayList<OtPickingGroup> otPickingGroupList) {
        ManifestManager.otPickingGroupList = otPickingGroupList;
    }
}
