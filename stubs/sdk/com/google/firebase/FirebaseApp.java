package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase core, which is not served here: initializing keeps the application
 * context, which the Remote Config stand-in reads its storage from, and logs the first
 * initialization to logcat.
 */
public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * No options are read here; the SDK takes them from the app's resources.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
            Log.i("FirebaseApp", "initializeApp " + instance.applicationContext.getPackageName());
        }
        return instance;
    }

    /** As the SDK's, it throws IllegalStateException before initializeApp. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
