/*
 * Sets up the two preference helpers when the app process starts, before any activity is created,
 * passing this application and then its application context.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.app.Application;

import com.ixvovia.mobile.app.warehouse.utils.PreferenceUUIDUtils;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;

public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		PreferenceUtils.init(this);
		PreferenceUUIDUtils.init(getApplicationContext());
	}
}
