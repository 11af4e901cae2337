/*
 * Keeps a random per-installation UUID in its own preferences file, apart from the file
 * PreferenceUtils wipes in clearAll. init must run before any other call, since every access goes
 * through the stored context.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PreferenceUUIDUtils {
    private static final String PREFERENCE_KEY_ID = "installationid";

    private static Context mAppContext;

    private PreferenceUUIDUtils() {
    }

    public static void init(Context appContext) {
        mAppContext = appContext;
    }

    private static SharedPreferences getSharedPreferences() {
        return mAppContext.getSharedPreferences("uuidpref", Context.MODE_PRIVATE);
    }

    public static void setInstallationId(String id) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_ID, id).apply();
    }

    public static String getInstallationId() {

        String installationId = getSharedPreferences().getString(PREFERENCE_KEY_ID, "");

        // On the first call, or after this file is wiped, a new random UUID is generated and
        // saved, so later calls return the same value.
        if(installationId == null || installationId.equals("")){
            installationId = UUID.randomUUID().toString();
            // Store it
            setInstallationId(installationId);
        }

        return installationId;
    }


}
