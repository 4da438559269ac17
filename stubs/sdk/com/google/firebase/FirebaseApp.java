package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase core, which is not served here: initializing keeps the application
 * context and logs the first initialization to logcat.
 */
public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
            Log.i("FirebaseApp", "initializeApp " + instance.applicationContext.getPackageName());
        }
        return instance;
    }
}
