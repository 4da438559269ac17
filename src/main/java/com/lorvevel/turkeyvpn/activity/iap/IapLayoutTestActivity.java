/*
 * Picks one of two subscription page layouts from the launching intent's "mode" extra and fills
 * it. Unlike the general page, it does not swap benefit icons or pad the header. updatePlanViews
 * uses view fields inherited from BaseIapActivity to switch between member status, with renewal
 * text, expiry date and plan name, and plan selection with an optional trial badge, depending on
 * UserSession.isVip().
 */
package com.lorvevel.turkeyvpn.activity.iap;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.VipInfo;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.util.AppPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IapLayoutTestActivity extends BaseIapActivity {

    /**
     * Only a "mode" extra equal to "test_1" selects the first layout; a null intent, a missing
     * extra or any other value yields the second. TextUtils.equals accepts null arguments.
     */
    @Override
    protected int getContentLayoutId() {
        Intent intent = getIntent();
        if (intent != null && TextUtils.equals(intent.getStringExtra("mode"), "test_1")) {
            return R.layout.activity_iap_layout_test;
        } else {
            return R.layout.activity_iap_layout_test_2;
        }
    }

    @Override
    protected void updatePlanViews() {
        TextView discountText = findViewById(R.id.discount);
        if (UserSession.isVip()) {
            // For VIP users the plan cards, badge, discount and upgrade button are hidden but keep
            // their space, while the restore link is removed from the layout.
            planCardA.setVisibility(View.INVISIBLE);
            planCardB.setVisibility(View.INVISIBLE);
            trialBadge.setVisibility(View.INVISIBLE);
            discountText.setVisibility(View.INVISIBLE);
            activeStatusLayout.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility(View.INVISIBLE);
            restoreLink.setVisibility(View.GONE);

            // This branch requires UserSession.currentUser and its VipInfo to be non-null.
            VipInfo vipInfo = UserSession.currentUser.getVipInfo();
            String productId = vipInfo.getProductId();
            if (vipInfo.isAutoRenewing()) {
                statusTitleText.setText(R.string.premium_member);
                renewTitleText.setText(R.string.subscription_renews);
            } else {
                statusTitleText.setText(R.string.cancelled_member);
                renewTitleText.setText(R.string.subscription_expires);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
            expireDateText.setText(sdf.format(new Date(vipInfo.getExpireTime())));

            // The first match wins: "sub_12_months" shows the yearly name, "sub_1_month_trial"
            // shows the week name because the "trial" test runs first, and unknown ids fall back
            // to the week name.
            if (TextUtils.isEmpty(productId) || productId.contains("trial")) {
                planNameText.setText(R.string.vip_3_1_week_pro);
            } else if (productId.contains("12_months")) {
                planNameText.setText(R.string.vip_3_1_1_year_pro);
            } else if (productId.contains("1_month") || productId.contains("monthly")) {
                planNameText.setText(R.string.vip_3_1_1_month_pro);
            } else {
                planNameText.setText(R.string.vip_3_1_week_pro);
            }
        } else {
            // The trial badge and discount text show only when a trial is available and
            // hideTrialHint is false.
            if (AppPrefs.isTrialAvailable(context) && !hideTrialHint) {
                trialBadge.setVisibility(View.VISIBLE);
                discountText.setVisibility(View.VISIBLE);
            } else {
                trialBadge.setVisibility(View.GONE);
                discountText.setVisibility(View.GONE);
            }

            planCardA.setVisibility(View.VISIBLE);
            planCardB.setVisibility(View.VISIBLE);
            activeStatusLayout.setVisibility(View.INVISIBLE);
        }
    }

}
