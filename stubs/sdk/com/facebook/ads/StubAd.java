package com.facebook.ads;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Part of the Audience Network stand-in: the load state every stand-in ad shares. A load reports
 * on the main looper, loaded for a non-empty placement id, else a no-fill error.
 */
abstract class StubAd implements Ad {
    static final Handler HANDLER = new Handler(Looper.getMainLooper());
    static final int PLACEHOLDER_COLOR = Color.rgb(0x15, 0x65, 0xC0);

    final String placementId;
    AdListener listener;
    boolean loaded;
    boolean destroyed;

    StubAd(String placementId) {
        this.placementId = placementId;
    }

    void load() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) return;
                // Any non-empty id fills, unlike the real SDK, which needs a server response.
                loaded = !TextUtils.isEmpty(placementId);
                if (loaded) {
                    listener.onAdLoaded(StubAd.this);
                } else {
                    listener.onError(StubAd.this, new AdError(AdError.NO_FILL_ERROR_CODE));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
