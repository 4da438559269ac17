/*
 * Shows the splash layout on creation, and the layout's own view runs the splash flow; nothing
 * else happens here.
 */
package com.sollalor.splash;

import android.os.Bundle;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.BaseActivity;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
}
