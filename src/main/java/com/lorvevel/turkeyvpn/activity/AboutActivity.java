/*
 * Shows the app version and handles two buttons. The update button compares the installed version
 * code with the "version_code" field of the remote "upgrade_config" JSON and opens the store page
 * when the remote value is higher; otherwise it shows two toasts in turn. The privacy button opens
 * PrivacyPolicyActivity.
 */
package com.lorvevel.turkeyvpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.util.NetworkUtils;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.util.ToastHelper;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate so that the anonymous listener and the delayed Runnable can
     * use it as a Context.
     */
    private Context context;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.check_update_btn:
                    JSONObject upgradeConfig = ConfigManager.getRemoteJson("upgrade_config");
                    if (upgradeConfig != null) {
                        // A missing field gives 0. For example, installed 12 against remote 15
                        // opens the store, while installed 12 against remote 12 or 0 does not.
                        int version = upgradeConfig.optInt("version_code", 0);
                        if (NetworkUtils.getVersionCode(context) < version) {
                            AdConfigReader.openStorePage(context, getPackageName());
                            return;
                        }
                    }
                    // Reached when the config is null or is not newer than the installed version.
                    // The second toast is posted 4000 ms later on a Handler bound to the clicking
                    // thread, which here is the main thread.
                    ToastHelper.showToast(context, R.string.check_update_latest_version);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(context, R.string.check_update_after_5_min);
                        }
                    }, 4000L);
                    break;

                case R.id.privacy_policy_btn:
                    openPrivacyPolicy();
                    break;
            }
        }
    };

    private void setupViews() {
        String appVersion = "V " + NetworkUtils.getAppVersionName(this);
        ((TextView) findViewById(R.id.version_name)).setText(appVersion);

        findViewById(R.id.check_update_btn).setOnClickListener(clickListener);
        findViewById(R.id.privacy_policy_btn).setOnClickListener(clickListener);
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_about);
        setupViews();
    }
}
