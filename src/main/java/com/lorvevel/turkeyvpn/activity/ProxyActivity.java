/*
 * Starts VpnMainActivity and immediately finishes itself, so this screen never stays on the back
 * stack.
 */
package com.lorvevel.turkeyvpn.activity;

import android.content.Intent;
import android.os.Bundle;

public class ProxyActivity extends BaseActivity {
    public ProxyActivity() {
        super(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, VpnMainActivity.class);
        // If VpnMainActivity is already in the task, the activities above it are closed instead of
        // a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
