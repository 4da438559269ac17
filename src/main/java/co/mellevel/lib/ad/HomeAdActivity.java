/*
 * Full-screen page for one AlternateHomeAd, found in AdManager.adInstances by the id passed as the
 * home_ad_id extra. onCreate finishes at once unless that ad is loaded and has a layout style this
 * page handles; otherwise it picks one of two layouts, binds the ad's content, reports an
 * impression and turns the ad's force-show flag on. Closing, by the close view or back, releases
 * the ad, reports dismissal, turns the flag off and reloads the ad.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.fullscreen.AlternateHomeAd;

public class HomeAdActivity extends Activity implements View.OnClickListener {
    private AlternateHomeAd homeAd;

    /**
     * Used for the icon-and-image style; onCreate calls it only after checking that icon and image
     * are non-null.
     */
    private void bindNativeAdViews() {
        ImageView iconImageView = findViewById(ResIds.imageViewAdIcon);
        TextView nameTextView = findViewById(ResIds.textViewAppName);
        TextView descTextView = findViewById(ResIds.textViewAppDesc);
        TextView actionTextView = findViewById(ResIds.textViewAction);

        View closeImageView = findViewById(ResIds.closeAdImageView);
        closeImageView.setOnClickListener(this);

        nameTextView.setText(homeAd.headline);
        descTextView.setText(homeAd.body);
        actionTextView.setText(homeAd.callToAction);
        iconImageView.setImageBitmap(homeAd.icon);
        // Only the action text view is registered as the ad's clickable view.
        homeAd.registerView(actionTextView);

        // The button background is looked up by name; 0 means the app has no such drawable, and
        // the default stays.
        int resId = getResources().getIdentifier("native_ad_btn", "drawable", getPackageName());
        if (resId != 0) actionTextView.setBackgroundResource(resId);

        ImageView shadowImageView = findViewById(ResIds.imageViewAdPicShadow);
        shadowImageView.setImageBitmap(homeAd.image);

        ImageView adPicImageView = findViewById(ResIds.imageViewAdPic);
        adPicImageView.setImageBitmap(homeAd.image);
    }

    /**
     * Used for style 3, where the whole image is the single registered view.
     */
    private void bindAdImageViews() {
        View closeImageView = findViewById(ResIds.closeAdImageView);
        closeImageView.setOnClickListener(this);
        ImageView adImageView = findViewById(ResIds.adImageView);
        adImageView.setImageBitmap(homeAd.image);

        homeAd.registerView(adImageView);
    }

    @Override
    public void onBackPressed() {
        if (homeAd != null) {
            homeAd.release();
            if (homeAd.listener != null) {
                homeAd.listener.onDismissed();
                // Clearing the listener makes onDismissed fire at most once per ad.
                homeAd.listener = null;
            }
            homeAd.setForceShow(false);
            homeAd.reload();
            // Nulling homeAd makes a repeated back press skip this cleanup.
            homeAd = null;
        }
        // Exceptions from the framework's back handling are swallowed.
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResIds.closeAdImageView) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String homeAdId = intent.getStringExtra("home_ad_id");

        // Any exception during setup falls through to finish.
        try {
            AdBase adBase = AdManager.adInstances.get(homeAdId);
            if (adBase instanceof AlternateHomeAd && adBase.isLoaded()) {
                homeAd = (AlternateHomeAd) adBase;

                // Styles 2, 4, 5 and 6 are not shown by this activity
                if (homeAd.layoutType == 4
                        || homeAd.layoutType == 5
                        || homeAd.layoutType == 6
                        || homeAd.layoutType == 2) {
                    finish();
                    return;
                }

                // Style 3 needs only the image; other handled styles need both icon and image, or
                // the page closes.
                if (homeAd.layoutType == 3) {
                    setContentView(ResLayouts.activity_home_ad3);
                    bindAdImageViews();
                } else if (homeAd.icon == null || homeAd.image == null) {
                    finish();
                    return;
                } else {
                    setContentView(ResLayouts.activity_home_ad1);
                    int bgResId = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                    if (bgResId != 0) {
                        findViewById(ResIds.homeAdContainer).setBackgroundResource(bgResId);
                    }
                    bindNativeAdViews();
                }

                if (homeAd.listener != null) {
                    homeAd.listener.onImpression();
                }
                if (homeAd.eventListener != null) {
                    homeAd.eventListener.onImpression();
                }
                // Stays on until onBackPressed turns it off.
                homeAd.setForceShow(true);
                return;
            }
        } catch (Exception ignored) {
        }
        // Reached when the id has no loaded AlternateHomeAd or setup threw.
        finish();
    }
}
