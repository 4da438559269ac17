/*
 * Shows a guide page that offers a trial subscription and sends the user to the main screen when
 * it ends. onCreate records that the guide was shown. If no user session exists yet, it registers
 * a receiver instead of creating the billing agent. tryVipFree either waits for user info behind a
 * loading dialog while asking the VPN agent to refresh, or starts the trial purchase directly.
 * UserInfoReceiver resumes a pending request when a refresh-user-info step arrives and leaves for
 * the main screen if the user is VIP. Billing dismissal, back press and the close button all start
 * the main activity.
 */
package com.lorvevel.turkeyvpn.activity.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.config.OpenVpnBinary;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.StatAgent;

import com.crashlytics.android.Crashlytics;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.BaseActivity;
import com.lorvevel.turkeyvpn.activity.VpnMainActivity;
import com.lorvevel.turkeyvpn.application.AppContext;
import com.lorvevel.turkeyvpn.billing.BillingAgent;
import com.lorvevel.turkeyvpn.util.AppSettings;

public class VipGuideActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    private BillingAgent billingAgent;
    private UserInfoReceiver userInfoReceiver;
    private AlertDialog loadingDialog;
    /**
     * Set when a trial tap has to wait for user info, so the receiver knows to retry the purchase;
     * cleared once the loading dialog is dismissed.
     */
    private boolean waitingForVipFree = false;

    /**
     * The dialog can be cancelled with back but not by touching outside. A failure to show is
     * logged, not thrown, which leaves loadingDialog set but not showing.
     */
    private void showLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(R.layout.progressbar_layout);
        loadingDialog = builder.create();
        loadingDialog.setCanceledOnTouchOutside(false);
        try {
            loadingDialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void closePage(View v) {
        // Disabling the view stops a second tap from starting the main activity again before
        // finish takes effect.
        v.setClickable(false);
        startActivity(new Intent(VipGuideActivity.this, VpnMainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(VipGuideActivity.this, VpnMainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppContext) getApplication()).setShowVipGuide(false);
        AppSettings.markVipGuideShown(this);
        StatAgent.logEvent(this, "vip_guide_show_a");
        setContentView(R.layout.activity_vip_guide);

        if (UserSession.currentUser == null) {
            // Wait for the user info before billing can start
            userInfoReceiver = new UserInfoReceiver();
            registerReceiver(userInfoReceiver, new IntentFilter(OpenVpnBinary.getActivateAction(this)));
        } else {
            billingAgent = BillingAgent.getInstance(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only if onCreate took the no-user branch, and tryVipFree may already
        // have unregistered it; the null check and reset prevent a second unregister.
        if (userInfoReceiver != null) {
            unregisterReceiver(userInfoReceiver);
            userInfoReceiver = null;
        }
        if (billingAgent != null) {
            billingAgent.setOnDismissListener(null);
        }

        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            startActivity(new Intent(VipGuideActivity.this, VpnMainActivity.class));
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * view may be null, because the receiver calls this method directly to resume a deferred
     * purchase.
     */
    public void tryVipFree(View view) {
        // Without a current user, remembers the request, shows progress and forces a
        // connection-state refresh; the purchase then starts from UserInfoReceiver.
        if (UserSession.currentUser == null) {
            waitingForVipFree = true;
            showLoadingDialog();
            VpnAgent.getInstance(this).refreshConnectionState(true);
            return;
        }

        if (billingAgent == null) {
            billingAgent = BillingAgent.getInstance(this);
        }
        billingAgent.setOnDismissListener(this);

        StatAgent.logEvent(this, "vip_guide_click_a");
        billingAgent.setEntrance("guide_a");
        // The guide always buys the fixed "sub_1_month_trial" product as a subscription, tagged
        // with the "guide_a" entrance.
        billingAgent.purchase("sub_1_month_trial", "subs");

        // Once a purchase has started, user-info broadcasts are no longer needed, so the receiver
        // is dropped here and onDestroy skips it.
        if (userInfoReceiver != null) {
            unregisterReceiver(userInfoReceiver);
            userInfoReceiver = null;
        }
    }

    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            STEP step = (STEP) intent.getSerializableExtra("step");
            // Broadcasts carrying any other step are ignored.
            if (step == STEP.STEP_REFRESH_USER_INFO) {
                if (billingAgent == null) {
                    billingAgent = BillingAgent.getInstance(VipGuideActivity.this);
                }

                // The deferred purchase resumes only while the loading dialog is still showing and
                // the user is not VIP. tryVipFree checks currentUser again, so a user who is still
                // missing starts another wait.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                        loadingDialog = null;

                        if (waitingForVipFree && !UserSession.isVip()) {
                            tryVipFree(null);
                        }
                        waitingForVipFree = false;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                // A VIP user skips the guide and goes straight to the main screen.
                if (UserSession.isVip()) {
                    startActivity(new Intent(VipGuideActivity.this, VpnMainActivity.class));
                    VipGuideActivity.this.finish();
                }
            }
        }
    }
}
