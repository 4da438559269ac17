package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads' banner AdView: a load reports loaded on the main looper and
 * fills the view with a plain banner that names its unit id; clicking it reports a click.
 */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loading;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (destroyed) {
                    return;
                }
                if (!StubAds.isValidUnit(adUnitId)) {
                    if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                removeAllViews();
                TextView banner = new TextView(getContext());
                banner.setText("Test banner " + adUnitId);
                banner.setTextColor(Color.WHITE);
                banner.setBackgroundColor(Color.rgb(0x00, 0x79, 0x6B));
                banner.setGravity(Gravity.CENTER);
                // Without a size the banner wraps its content; the real loadAd throws
                // IllegalStateException instead.
                int height = adSize != null ? adSize.getHeightInPixels(getContext()) : LayoutParams.WRAP_CONTENT;
                addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, height));
                banner.setOnClickListener(v -> {
                    if (adListener != null) {
                        adListener.onAdClicked();
                        adListener.onAdLeftApplication();
                    }
                });
                if (adListener != null) {
                    adListener.onAdLoaded();
                    adListener.onAdImpression();
                }
            }
        });
    }

    /**
     * Does nothing; the real view pauses its processing here.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
