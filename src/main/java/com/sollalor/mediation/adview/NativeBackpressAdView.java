/*
 * Full-screen view that takes over the back key for its host Activity. Each back press calls
 * onBackPressed: when Utils.isConnected returns true it finishes the Activity at once; otherwise
 * it shows an animated overlay, then a toast, then exits. Tapping the overlay background hides it
 * again, and the close view exits. When attributes are given, a NativeAdView built from them sits
 * in bannerAd; it shows its ad once loaded and exits when the ad is clicked. Every exit path casts
 * the context to Activity, so the view must be created with an Activity context.
 */
package com.sollalor.mediation.adview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lorvevel.turkeyvpn.R;
import com.sollalor.helper.Utils;
import com.sollalor.mediation.nativead.NativeAdListener;
import com.sollalor.mediation.nativead.NativeAdUnit;

public class NativeBackpressAdView extends FrameLayout implements View.OnKeyListener, View.OnClickListener {
    /**
     * Set by the first back press that finds the overlay open; a background tap clears it, so
     * leaving always needs the toast press first.
     */
    private boolean isTapAgain = false;
    private ViewGroup viewBannerAd;
    private View viewContainer, viewBackground, viewClose;
    private NativeAdView nativeAdView;

    public NativeBackpressAdView(Context context) {
        this(context, null);
    }

    public NativeBackpressAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeBackpressAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Passing this as the root attaches the inflated children here, so the findViewById calls
        // below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.native_layout, this);
        viewBannerAd = findViewById(R.id.bannerAd);
        viewContainer = findViewById(R.id.container);
        viewBackground = findViewById(R.id.background);
        viewBackground.setOnClickListener(this);
        viewClose = findViewById(R.id.close);
        viewClose.setOnClickListener(this);
        // Focus is needed for this view to get key events and so reach onKey.
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(this);
        // The one-argument constructor passes null attrs, so nativeAdView stays null there;
        // onBackPressed checks for this.
        if (attrs != null) {
            nativeAdView = new NativeAdView(getContext(), attrs);
            nativeAdView.setNativeAdListener(new NativeAdListener() {
                @Override
                public void onAdLoaded(NativeAdUnit nativeAdUnit, View adView) {
                    NativeBackpressAdView.this.nativeAdView.showAds(adView);
                }

                @Override
                public void onAdFailedToLoad(NativeAdUnit nativeAdUnit, View adView, String errorMessage, int errorCode) {

                }

                // A click on the ad also finishes the host Activity.
                @Override
                public void onAdClicked(NativeAdUnit nativeAdUnit) {
                    ((Activity) getContext()).finish();
                }

                @Override
                public void onAdImpression(NativeAdUnit nativeAdUnit) {

                }
            });
            viewBannerAd.addView(nativeAdView);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Listener and focus are set again each time the view becomes visible, so back presses
        // reach onKey again.
        if (visibility == View.VISIBLE) {
            setOnKeyListener(this);
            requestFocus();
        }
    }

    public void onBackPressed() {
        if (Utils.isConnected(getContext())) {
            ((Activity) getContext()).finish();
            return;
        }
        // Each back press while Utils.isConnected is false asks for a new native ad.
        if (nativeAdView != null){
            nativeAdView.loadNativeAd();
        }
        // From a hidden overlay, the first press shows it, the second shows the toast, and the
        // third exits.
        if (viewBackground.getVisibility() == VISIBLE) {
            if (isTapAgain) {
                ((Activity) getContext()).finish();
            } else {
                isTapAgain = true;
                Toast.makeText(getContext(), "Tap again to exit", Toast.LENGTH_SHORT).show();
            }
        } else {
            viewBackground.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
            viewBackground.setVisibility(VISIBLE);
            viewContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale_out));
            viewContainer.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP stops a single press from firing twice; returning true consumes
        // the event.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clearing the animations before GONE stops a running fade or scale from drawing the views
        // again.
        if (v == viewBackground) {
            isTapAgain = false;
            viewBackground.clearAnimation();
            viewContainer.clearAnimation();
            viewBackground.setVisibility(GONE);
            viewContainer.setVisibility(GONE);
        } else if (v == viewClose) {
            ((Activity) getContext()).finish();
        }
    }
}
