package com.lorvevel.turkeyvpn.application;

import android.app.Application;

/**
 * The app's Application: app-wide state and start-up.
 */
public class AppContext extends Application {
}
