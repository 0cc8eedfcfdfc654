// Stand-in for the Firebase Crashlytics runtime: there is no crash report to attach custom keys
// to, so each key is written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    /**
     * Returns the instance even when no FirebaseApp is initialized, unlike Firebase, which throws.
     */
    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        Log.i("Crashlytics", "custom key " + key + " = " + value);
    }
}
