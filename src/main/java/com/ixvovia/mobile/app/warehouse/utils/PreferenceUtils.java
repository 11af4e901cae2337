/*
 * Stores the logged-in user's session and cached server data in one private SharedPreferences
 * file, reached through the application context given to init, which must be called first. Values
 * are written with apply, so reads see them at once while the disk write happens in the
 * background. Lists and response objects are stored as Gson JSON strings and rebuilt on read. Only
 * the password stays in memory, and clearAll resets everything kept here.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.ixvovia.mobile.app.warehouse.model.AtoResponse;
import com.ixvovia.mobile.app.warehouse.model.responses.ActionsV2Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class PreferenceUtils {

    private static final String PREFERENCE_KEY_USER_ID = "userId";
    private static final String PREFERENCE_KEY_PASSWORD = "password";
    private static final String PREFERENCE_KEY_EMAIL = "nickname";
    private static final String PREFERENCE_KEY_FULL_NAME = "fullname";
    private static final String PREFERENCE_KEY_AUTH_TOKEN = "authtoken";
    private static final String PREFERENCE_KEY_ORGANIZATION_ID = "organizationid";
    private static final String PREFERENCE_KEY_ROLE_ID = "roleid";
    private static final String PREFERENCE_KEY_SCHEMA_ID = "schemaId";
    private static final String PREFERENCE_KEY_CONNECTED = "connected";
    private static final String PREFERENCE_KEY_IS_TRANSFER = "is_transfer";

    private static final String PREFERENCE_KEY_LAST_LOCATION_LAT = "last.location.lat";
    private static final String PREFERENCE_KEY_LAST_LOCATION_LNG = "last.location.lng";
    private static final String PREFERENCE_KEY_ATO_RESPONSE = "atoresponse";
    private static final String PREFERENCE_KEY_MODULE_SETTINGS = "modulesettings";

    private static final String PREFERENCE_KEY_ACTIONS_V2 = "actions_v2";

    /**
     * Set by init; every getter and setter dereferences it, so any call before init throws
     * NullPointerException.
     */
    private static Context mAppContext;
    // The password is kept in memory only, for the client's re-login, and never written to the preferences file.
    private static String mPassword = "";

    private PreferenceUtils() {
    }

    public static void init(Context appContext) {
        mAppContext = appContext;
    }

    private static SharedPreferences getSharedPreferences() {
        return mAppContext.getSharedPreferences("drivinato", Context.MODE_PRIVATE);
    }

    public static void setUserId(String userId) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_USER_ID, userId).apply();
    }

    /**
     * Like the other string getters, returns an empty string when the key is absent.
     */
    public static String getUserId() {
        return getSharedPreferences().getString(PREFERENCE_KEY_USER_ID, "");
    }


    /**
     * Removing the key ensures the file holds no password entry after this call, whatever it
     * contained before.
     */
    public static void setPassword(String password) {
        mPassword = password;
        getSharedPreferences().edit().remove(PREFERENCE_KEY_PASSWORD).apply();
    }

    public static String getPassword() {
        return mPassword;
    }


    public static void setEmail(String email) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_EMAIL, email).apply();
    }

    public static String getEmail() {
        return getSharedPreferences().getString(PREFERENCE_KEY_EMAIL, "");
    }

    public static void setFullName(String fullname) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_FULL_NAME, fullname).apply();
    }

    public static String getFullName() {
        return getSharedPreferences().getString(PREFERENCE_KEY_FULL_NAME, "");
    }

    public static void setOrganizationId(String organizationId) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_ORGANIZATION_ID, organizationId).apply();
    }

    public static String getOrganizationId() {
        return getSharedPreferences().getString(PREFERENCE_KEY_ORGANIZATION_ID, "");
    }

    public static final int ROLE_DEPOSIT_OPERATOR = 18;
    public static final int ROLE_DEPOSIT_SUPERVISOR = 23;
    public static final int ROLE_TRANSPORT_SUPERVISOR = 24;

    public static void setRoleId(int roleId) {
        getSharedPreferences().edit().putInt(PREFERENCE_KEY_ROLE_ID, roleId).apply();
    }

    /**
     * Returns 0 when no role was saved, a value that matches none of the role constants above.
     */
    public static int getRoleId() {
        return getSharedPreferences().getInt(PREFERENCE_KEY_ROLE_ID, 0);
    }

    public static void setIsTransfer(boolean is_transfer) {
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_IS_TRANSFER, is_transfer).apply();
    }

    public static boolean getIsTransfer() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_IS_TRANSFER, false);
    }

    /**
     * The token is stored as given; getAuthToken returns an empty string, not null, when none was
     * saved, and clearAll removes it.
     */
    public static void setAuthToken(String authtoken) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_AUTH_TOKEN, authtoken).apply();
    }

    public static String getAuthToken() {
        return getSharedPreferences().getString(PREFERENCE_KEY_AUTH_TOKEN, "");
    }

    public static void setConnected(boolean connected) {
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_CONNECTED, connected).apply();
    }

    /**
     * Defaults to false when never set or after clearAll.
     */
    public static boolean getConnected() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_CONNECTED, false);
    }


    public static void setSchemaId(int schemaId) {
        getSharedPreferences().edit().putInt(PREFERENCE_KEY_SCHEMA_ID, schemaId).apply();
    }

    /**
     * Returns 0 when no schema was saved.
     */
    public static int getSchemaId() {
        return getSharedPreferences().getInt(PREFERENCE_KEY_SCHEMA_ID, 0);
    }

    public static void setModuleSettings(ArrayList<String> moduleSettings) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_MODULE_SETTINGS, new Gson().toJson(moduleSettings)).apply();
    }

    /**
     * Returns an empty list rather than null when nothing was saved, so callers can iterate the
     * result directly.
     */
    public static ArrayList<String> getModuleSettings() {
        Gson gson = new Gson();
        String json = getSharedPreferences().getString(PREFERENCE_KEY_MODULE_SETTINGS, "");
        if (!json.isEmpty()) {
            return gson.fromJson(json, new TypeToken<ArrayList<String>>() {
            }.getType());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Coordinates are kept as strings because SharedPreferences has no double type and a float
     * would lose precision. Both puts go through one editor, and each apply commits every change
     * pending on it.
     */
    public static void setLastLocation(Location location) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREFERENCE_KEY_LAST_LOCATION_LAT, String.valueOf(location.getLatitude())).apply();
        editor.putString(PREFERENCE_KEY_LAST_LOCATION_LNG, String.valueOf(location.getLongitude())).apply();
    }

    /**
     * Returns null unless both coordinates were saved; the returned Location has only latitude and
     * longitude set.
     */
    public static Location getLastLocation() {
        final String lat = getSharedPreferences().getString(PREFERENCE_KEY_LAST_LOCATION_LAT, null);
        final String lng = getSharedPreferences().getString(PREFERENCE_KEY_LAST_LOCATION_LNG, null);
        Location location = null;
        if (lat != null && lng != null) {
            location = new Location("");
            location.setLatitude(Double.parseDouble(lat));
            location.setLongitude(Double.parseDouble(lng));

        }

        return location;
    }

    /**
     * Clears the in-memory password and every key in this file, including the cached responses;
     * the installation id in PreferenceUUIDUtils lives in another file and survives.
     */
    public static void clearAll() {
        mPassword = "";
        getSharedPreferences().edit().clear().apply();
    }

    /**
     * Serialized whole with Gson and parsed back with the same class, so a renamed field of
     * AtoResponse is left at its default when older stored JSON is read.
     */
    public static void setAtoResponse (AtoResponse atoResponse){
        getSharedPreferences().edit().putString(PREFERENCE_KEY_ATO_RESPONSE, new Gson().toJson(atoResponse,AtoResponse.class)).apply();
    }

    /**
     * Returns null when nothing was saved, such as after clearAll or on first run.
     */
    public static AtoResponse getAtoResponse(){
        String json = getSharedPreferences().getString(PREFERENCE_KEY_ATO_RESPONSE, "");
        if(json == null || json.equals("")){
            return null;
        }else {
            return new Gson().fromJson(json, AtoResponse.class);
        }
    }

    /**
     * Stored the same way as the AtoResponse, under its own key, and read back as null when
     * absent.
     */
    public static void setActionsV2Response (ActionsV2Response actionsV2Response){
        getSharedPreferences().edit().putString(PREFERENCE_KEY_ACTIONS_V2, new Gson().toJson(actionsV2Response,ActionsV2Response.class)).apply();
    }

    public static ActionsV2Response getActionsV2Response(){
        String json = getSharedPreferences().getString(PREFERENCE_KEY_ACTIONS_V2, "");
        if(json == null || json.equals("")){
            return null;
        }else {
            return new Gson().fromJson(json, ActionsV2Response.class);
        }
    }

}
