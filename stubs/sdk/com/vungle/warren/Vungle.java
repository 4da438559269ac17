package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Vungle's SDK entry. Init succeeds for a non-empty app id; a load reports loaded on
 * the main looper; playing reports start, then end (completed, not clicked), and uses the ad up.
 * Every callback comes on the main looper.
 */
public class Vungle {

    public enum Consent {
        OPTED_IN
    }

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Set<String> loaded = new HashSet<>();
    private static boolean initialized;
    private static Consent consent;
    private static String consentMessageVersion;

    public static void init(final String appId, Context context, final InitCallback callback) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                initialized = !TextUtils.isEmpty(appId);
                if (callback == null) return;
                if (initialized) {
                    callback.onSuccess();
                } else {
                    callback.onError(new VungleException(VungleException.VUNGLE_NOT_INTIALIZED));
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    if (callback != null) callback.onError(placementId, new VungleException(VungleException.VUNGLE_NOT_INTIALIZED));
                    return;
                }
                loaded.add(placementId);
                if (callback != null) callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return initialized && loaded.contains(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean playable = canPlayAd(placementId);
        loaded.remove(placementId);
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (!playable) {
                    callback.onError(placementId, new VungleException(initialized ? VungleException.AD_EXPIRED : VungleException.VUNGLE_NOT_INTIALIZED));
                    return;
                }
                callback.onAdStart(placementId);
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdEnd(placementId, true, false);
                    }
                });
            }
        });
    }

    public static Consent getConsentStatus() {
        return consent;
    }

    public static String getConsentMessageVersion() {
        return consentMessageVersion;
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consent = status;
        consentMessageVersion = messageVersion;
    }
}
