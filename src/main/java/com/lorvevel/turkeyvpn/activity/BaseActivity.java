/*
 * Common base for the app's screens. It wraps the base context with ViewPump, turns on the action
 * bar's up arrow, and makes that arrow finish the activity. Only when the application reports
 * stats as enabled does it register the activity and pass pause, resume and start events to the
 * application and StatAgent.
 */
package com.lorvevel.turkeyvpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import co.mellevel.lib.stat.StatAgent;

import com.lorvevel.turkeyvpn.application.AppContext;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    /**
     * Read once in onCreate, so a later change of the app-wide setting does not affect an activity
     * that already exists.
     */
    private boolean statEnabled;

    public BaseActivity() {
    }

    /**
     * The int argument is ignored, so this behaves like the no-argument constructor.
     */
    public BaseActivity(int i) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the Application to be an AppContext; the cast fails for any other application
        // class.
        statEnabled = ((AppContext) getApplication()).isStatEnabled();
        if (statEnabled) {
            ((AppContext) getApplication()).registerActivity(this);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (statEnabled) {
            ((AppContext) getApplication()).setLastPauseTime(System.currentTimeMillis());
            StatAgent.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (statEnabled) {
            StatAgent.onResume(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (statEnabled) {
            ((AppContext) getApplication()).setInBackground(false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Views of these activities are inflated through the wrapped context, which lets ViewPump
        // take part in inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
