/*
 * Shows a full-screen native ad from AdManager2 for the placement named in the "placement_name"
 * extra. onStart picks the first loaded AdmobNativeAd or FacebookNativeAd and places it in the
 * container using the spacer's layout params, and the ad's listener marks the ad as clicked. When
 * the user returns after a click, onResume tries to show another loaded ad of those types; if
 * there is none, or if nothing was shown at all, the screen finishes. An optional "toast" extra is
 * shown once, when the first ad appears. onDestroy detaches the ad's listeners and views and
 * notifies AppSettings.
 */
package com.lorvevel.turkeyvpn.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.core.AdEventAdapter;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;

import com.crashlytics.android.Crashlytics;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.util.AppSettings;
import com.lorvevel.turkeyvpn.util.ToastHelper;

import java.util.List;

public class FullNativeAdActivity extends BaseActivity {
    private String placementName;
    private ConstraintLayout adContainer;
    private Space adSpacer;
    private Context context;
    private BaseNativeAd currentAd;
    /**
     * Both flags are set by the ad listeners on a click and cleared each time showAd displays an
     * ad. onResume reads them to decide whether to replace the ad or close.
     */
    private boolean adClicked = false;
    private boolean adDismissed = false;
    private String toastMessage;

    /**
     * Removes the view of any previously shown ad, looked up by its id, before a new one is
     * attached, so an earlier ad's view does not stay beside the new one.
     */
    private void removeAdViews() {
        View facebookNativeAd = findViewById(R.id.facebook_native_ad);
        if (facebookNativeAd != null) {
            adContainer.removeView(facebookNativeAd);
        }

        View admobNativeAd = findViewById(R.id.ad_native_container);
        if (admobNativeAd != null) {
            adContainer.removeView(admobNativeAd);
        }
    }

    private void showToast() {
        if (!TextUtils.isEmpty(toastMessage)) {
            ToastHelper.showText(this, toastMessage);
            // Cleared after it is shown, so any later ad on the same screen does not repeat the
            // toast.
            toastMessage = null;
        }
    }

    /**
     * Public with a View parameter, which is the signature an onClick attribute in a layout
     * requires.
     */
    public void closePage(View view) {
        try {
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_full_native_ad);

        adContainer = findViewById(R.id.ad_container);
        adSpacer = findViewById(R.id.spacer_ad);

        placementName = getIntent().getStringExtra("placement_name");
        toastMessage = getIntent().getStringExtra("toast");
    }

    @Override
    protected void onDestroy() {
        // Releases the ad and clears its listeners and attached view, so the ad object no longer
        // refers to this activity's views or callbacks.
        if (currentAd != null) {
            currentAd.release();
            currentAd.setIconListener(null);
            currentAd.setImageListener(null);
            currentAd.setListener(null);
            if (currentAd instanceof AdmobNativeAd) {
                ((AdmobNativeAd) currentAd).clearAdView();
            } else if (currentAd instanceof FacebookNativeAd) {
                ((FacebookNativeAd) currentAd).clearAdLayout();
            }
        }

        AppSettings.onFullNativeAdClosed(context);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a click the user has been away from this screen. If another loaded native ad
        // exists, it replaces the clicked one and the screen stays open; otherwise the screen
        // closes.
        if (adDismissed) {
            if (adClicked) {
                List<AdBase> adBaseList = AdManager2.getAds(placementName);
                if (adBaseList != null) {
                    for (AdBase adBase : adBaseList) {
                        if (adBase.isLoaded() && (adBase instanceof AdmobNativeAd || adBase instanceof FacebookNativeAd)) {
                            try {
                                showAd((BaseNativeAd) adBase);
                                return;
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }
                }
            }

            try {
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else if (currentAd == null) {
            try {
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With no placement there is no ad; onResume then finishes because currentAd stays null.
        if (TextUtils.isEmpty(placementName)) {
            return;
        }

        List<AdBase> adBaseList = AdManager2.getAds(placementName);
        if (adBaseList != null) {
            for (AdBase adBase : adBaseList) {
                if (adBase.isLoaded() && (adBase instanceof FacebookNativeAd || adBase instanceof AdmobNativeAd)) {
                    try {
                        showAd((BaseNativeAd) adBase);
                        // RESULT_OK is set only when an ad was actually shown. If showing an ad
                        // throws, that ad is skipped and the next one is tried.
                        setResult(Activity.RESULT_OK);
                        return;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the VPN runs and the ad has not been clicked, the displayed ad is loaded again
        // each time the screen stops.
        if (VpnAgent.getInstance(context).isVpnRunning()) {
            if (!adClicked && currentAd != null) {
                currentAd.load();
            }
        }
    }

    private void showAd(BaseNativeAd ad) {
        // The previous ad is released before the new one takes the container; showAd runs a second
        // time when onResume replaces a clicked ad.
        if (currentAd != null) {
            currentAd.release();
        }

        if (ad instanceof AdmobNativeAd) {
            removeAdViews();
            ViewGroup.LayoutParams layoutParams = adSpacer.getLayoutParams();
            ((AdmobNativeAd) ad).show(adContainer, R.layout.layout_admob_native_full_screen, layoutParams);

            // For AdmobNativeAd, a dismissal detaches the listener and reloads the ad, while a
            // click only sets the flags and leaves the rest to onResume.
            ad.setListener(new AdEventAdapter() {
                @Override
                public void onDismissed() {
                    super.onDismissed();

                    ad.setListener(null);
                    ad.load();
                }

                @Override
                public void onClick() {
                    super.onClick();
                    adClicked = true;
                    adDismissed = true;
                }
            });

            currentAd = ad;
            adClicked = false;
            adDismissed = false;
            showToast();
        } else if (ad instanceof FacebookNativeAd) {
            removeAdViews();
            ViewGroup.LayoutParams layoutParams = adSpacer.getLayoutParams();
            ((FacebookNativeAd) ad).attachAdView(adContainer, R.layout.layout_fb_native_full_screen, layoutParams);

            // For FacebookNativeAd, a click both sets the flags and reloads the ad, detaching the
            // listener first so that it acts only once.
            ad.setListener(new AdEventAdapter() {
                @Override
                public void onClick() {
                    super.onClick();
                    adClicked = true;
                    adDismissed = true;

                    ad.setListener(null);
                    ad.load();
                }
            });

            currentAd = ad;
            adClicked = false;
            adDismissed = false;
            showToast();
        }
    }
}
