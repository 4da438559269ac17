package com.lorvevel.turkeyvpn.activity.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.config.OpenVpnBinary;
import co.mellevel.lib.net.STEP;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.BaseActivity;
import com.lorvevel.turkeyvpn.billing.BillingAgent;

/**
 * Paywall base: binds the plan cards, the VIP status block and the benefit rows from the
 * subclass's layout, sends plan clicks and restore to BillingAgent, and updates the plan views
 * again whenever the user info (and with it VIP) is refreshed.
 */
public abstract class BaseIapActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Plan card A offers the monthly plan with its free trial, card B the yearly plan.
     */
    private static final String PLAN_A_PRODUCT_ID = "sub_1_month_trial";
    private static final String PLAN_B_PRODUCT_ID = "sub_12_months";

    protected Context context;
    protected boolean hideTrialHint;

    protected View planCardA;
    protected View planCardB;
    protected View trialBadge;
    protected View activeStatusLayout;
    protected View upgradeButton;
    protected View restoreLink;

    protected TextView statusTitleText;
    protected TextView renewTitleText;
    protected TextView expireDateText;
    protected TextView planNameText;

    protected TextView benefitOne;
    protected TextView benefitTwo;
    protected TextView benefitThree;
    protected TextView benefitFour;

    private BillingAgent billingAgent;
    private UserInfoReceiver userInfoReceiver;

    /**
     * The layout must hold the four clickable views bound in onCreate. A missing one is null, and
     * its setOnClickListener throws.
     */
    protected abstract int getContentLayoutId();

    /**
     * Called once from onCreate and again on every user info refresh.
     */
    protected abstract void updatePlanViews();

    /**
     * Pages with a top image that needs more room override this; by default the layout's padding
     * stays.
     */
    protected void adjustTopImagePadding() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for subclasses that need a Context.
        context = this;
        setContentView(getContentLayoutId());

        planCardA = findViewById(R.id.plan_card_a);
        planCardB = findViewById(R.id.plan_card_b);
        trialBadge = findViewById(R.id.trial_badge);
        activeStatusLayout = findViewById(R.id.active_status_layout);
        upgradeButton = findViewById(R.id.upgrade_button);
        restoreLink = findViewById(R.id.restore_link);
        statusTitleText = findViewById(R.id.status_title);
        renewTitleText = findViewById(R.id.renew_title);
        expireDateText = findViewById(R.id.expire_date);
        planNameText = findViewById(R.id.plan_name);
        benefitOne = findViewById(R.id.benefit_one);
        benefitTwo = findViewById(R.id.benefit_two);
        benefitThree = findViewById(R.id.benefit_three);
        benefitFour = findViewById(R.id.benefit_four);

        planCardA.setOnClickListener(this);
        planCardB.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);
        restoreLink.setOnClickListener(this);

        billingAgent = BillingAgent.getInstance(this);
        // Both calls run after every view is bound, since overrides use these fields.
        adjustTopImagePadding();
        updatePlanViews();

        userInfoReceiver = new UserInfoReceiver();
        // Registered after the first update, so a refresh only redraws views that are already
        // filled.
        registerReceiver(userInfoReceiver, new IntentFilter(OpenVpnBinary.getActivateAction(this)));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the page.
        unregisterReceiver(userInfoReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.plan_card_b) {
            // "subs" asks BillingAgent for a subscription purchase.
            billingAgent.purchase(PLAN_B_PRODUCT_ID, "subs");
        } else if (viewId == R.id.restore_link) {
            billingAgent.restore();
        } else {
            // Card A and the upgrade button both take the monthly trial offer.
            billingAgent.purchase(PLAN_A_PRODUCT_ID, "subs");
        }
    }

    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An enum deserializes to its own constant, so == works. A missing extra gives null
            // and is ignored.
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_REFRESH_USER_INFO) {
                // Runs on the main thread, since the receiver is registered without a handler, so
                // the views can be updated directly.
                updatePlanViews();
            }
        }
    }
}
