/*
 * Fills the subscription page with either a member-status view or a plan-selection view, depending
 * on UserSession.isVip(). updatePlanViews overrides the base class hook and only changes the
 * visibility, text and icons of view fields inherited from BaseIapActivity: plan cards, trial
 * badge, benefit rows, status texts and buttons. For VIP users it shows light benefit icons, hides
 * the plan cards and purchase controls, and shows renewal status, expiry date and plan name.
 * Otherwise it shows dark icons and the plan cards. adjustTopImagePadding adds top padding to the
 * header image on tall screens after the inherited adjustment runs.
 */
package com.lorvevel.turkeyvpn.activity.iap;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.VipInfo;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.util.AppPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IapGeneralActivity extends BaseIapActivity {

    /**
     * Runs the inherited adjustment first, then sets 45dp of top padding on the top image when the
     * height-to-width ratio is at least 1.9. A 1080x2340 screen gives about 2.17, so padding
     * applies, and at density 3.0 that is 135 pixels. A 1080x1920 screen gives about 1.78 and
     * returns early.
     */
    @Override
    protected void adjustTopImagePadding() {
        super.adjustTopImagePadding();
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        float screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (screenHeight / screenWidth < 1.9f) {
            return;
        }

        // Extra top padding on tall screens
        int topPadding = (int) (45 * getResources().getDisplayMetrics().density);
        ImageView topImage = findViewById(R.id.top_image);
        // setPadding replaces all four paddings, so any left, right or bottom padding the image
        // had becomes zero.
        topImage.setPadding(0, topPadding, 0, 0);
    }

    @Override
    protected void updatePlanViews() {
        // The is_rtl resource decides which side the benefit icons go on: the end slot for
        // right-to-left layouts, the start slot otherwise.
        boolean isRtl = getResources().getBoolean(R.bool.is_rtl);
        TextView discountText = findViewById(R.id.discount);
        if (UserSession.isVip()) {
            Drawable brightCheck = context.getResources().getDrawable(R.drawable.vip_check_mark);
            // setCompoundDrawables uses each drawable's existing bounds, so every icon is first
            // given bounds equal to its intrinsic size.
            brightCheck.setBounds(0, 0, brightCheck.getIntrinsicWidth(), brightCheck.getIntrinsicHeight());
            Drawable brightFilter = context.getResources().getDrawable(R.drawable.vip_filter_light);
            brightFilter.setBounds(0, 0, brightFilter.getIntrinsicWidth(), brightFilter.getIntrinsicHeight());
            Drawable brightNation = context.getResources().getDrawable(R.drawable.vip_nation_light);
            brightNation.setBounds(0, 0, brightNation.getIntrinsicWidth(), brightNation.getIntrinsicHeight());
            Drawable brightShield = context.getResources().getDrawable(R.drawable.vip_shield_light);
            brightShield.setBounds(0, 0, brightShield.getIntrinsicWidth(), brightShield.getIntrinsicHeight());

            if (isRtl) {
                benefitOne.setCompoundDrawables(null, null, brightCheck, null);
                benefitTwo.setCompoundDrawables(null, null, brightFilter, null);
                benefitThree.setCompoundDrawables(null, null, brightNation, null);
                benefitFour.setCompoundDrawables(null, null, brightShield, null);
            } else {
                benefitOne.setCompoundDrawables(brightCheck, null, null, null);
                benefitTwo.setCompoundDrawables(brightFilter, null, null, null);
                benefitThree.setCompoundDrawables(brightNation, null, null, null);
                benefitFour.setCompoundDrawables(brightShield, null, null, null);
            }

            // INVISIBLE keeps these views' space in the layout, while the restore link uses GONE
            // and gives its space back.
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
            // An auto-renewing subscription shows the member title with a renewal label; otherwise
            // the cancelled title and an expiry label go beside the same date.
            if (vipInfo.isAutoRenewing()) {
                statusTitleText.setText(R.string.premium_member);
                renewTitleText.setText(R.string.subscription_renews);
            } else {
                statusTitleText.setText(R.string.cancelled_member);
                renewTitleText.setText(R.string.subscription_expires);
            }
            // Locale.US keeps the month abbreviation in English whatever the device language. The
            // expire time is used as epoch milliseconds, and the pattern puts no space after the
            // comma.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
            expireDateText.setText(sdf.format(new Date(vipInfo.getExpireTime())));

            // Substring tests run in order and the first match wins: empty or "trial" gives the
            // week name, then "12_months" the yearly, then "1_month" or "monthly" the monthly, and
            // anything else the week name. For example "sub_1_month_trial" shows the week name
            // even though it also contains "1_month".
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
            // The trial badge and discount text show only when preferences report a trial is
            // available and hideTrialHint is false; otherwise GONE removes them from the layout.
            if (AppPrefs.isTrialAvailable(context) && !hideTrialHint) {
                trialBadge.setVisibility(View.VISIBLE);
                discountText.setVisibility(View.VISIBLE);
            } else {
                trialBadge.setVisibility(View.GONE);
                discountText.setVisibility(View.GONE);
            }

            Drawable vipCheckMark = context.getResources().getDrawable(R.drawable.vip_check_mark_dark);
            vipCheckMark.setBounds(0, 0, vipCheckMark.getIntrinsicWidth(), vipCheckMark.getIntrinsicHeight());
            Drawable vipFilter = context.getResources().getDrawable(R.drawable.vip_filter_dark);
            vipFilter.setBounds(0, 0, vipFilter.getIntrinsicWidth(), vipFilter.getIntrinsicHeight());
            Drawable vipNation = context.getResources().getDrawable(R.drawable.vip_nation_dark);
            vipNation.setBounds(0, 0, vipNation.getIntrinsicWidth(), vipNation.getIntrinsicHeight());
            Drawable vipShield = context.getResources().getDrawable(R.drawable.vip_shield_dark);
            vipShield.setBounds(0, 0, vipShield.getIntrinsicWidth(), vipShield.getIntrinsicHeight());

            if (isRtl) {
                benefitOne.setCompoundDrawables(null, null, vipCheckMark, null);
                benefitTwo.setCompoundDrawables(null, null, vipFilter, null);
                benefitThree.setCompoundDrawables(null, null, vipNation, null);
                benefitFour.setCompoundDrawables(null, null, vipShield, null);
            } else {
                benefitOne.setCompoundDrawables(vipCheckMark, null, null, null);
                benefitTwo.setCompoundDrawables(vipFilter, null, null, null);
                benefitThree.setCompoundDrawables(vipNation, null, null, null);
                benefitFour.setCompoundDrawables(vipShield, null, null, null);
            }

            // Only the plan cards and the status layout are switched back in this branch;
            // upgradeButton and restoreLink keep whatever visibility they already have.
            planCardA.setVisibility(View.VISIBLE);
            planCardB.setVisibility(View.VISIBLE);
            activeStatusLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_iap_general;
    }
}
