package com.google.firebase.crashlytics;

import android.util.Log;

/** Stand-in for Firebase Crashlytics: the crash service can't be reached here, so recorded exceptions go to the log. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        // Works without initializing Firebase, unlike the real getInstance, which then throws.
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "recordException", throwable);
    }
}
