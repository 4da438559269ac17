/*
 * Displays the bundled privacy_policy.html asset in a WebView with JavaScript enabled, under a
 * toolbar whose up arrow finishes the screen through BaseActivity.
 */
package com.lorvevel.turkeyvpn.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.lorvevel.turkeyvpn.R;

public class PrivacyPolicyActivity extends BaseActivity {

    public PrivacyPolicyActivity() {
        // BaseActivity ignores the argument, so this is the same as its no-argument constructor.
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_policy_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.privacy_policy_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }
}
