/*
 * Plays a Vungle ad for one placement through the static Vungle API, initialized through
 * VungleInitializer. load calls startLoad. startLoad requests the ad at once if the SDK is
 * initialized; otherwise it runs init with initCallback, whose onSuccess issues the request. Three
 * flags hold the state: loading lasts until a load result, playPending from playAd until the ad
 * starts, ends or fails, and playing from start to end. isLoaded and load both check playPending
 * and playing. onShowRequested returns false even when it starts playback, and the outcome arrives
 * through playCallback.
 */
package co.mellevel.lib.ad.fullscreen;

import android.content.Context;
import android.text.TextUtils;

import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.vungle.VungleInitializer;

public class VungleFullAd extends AdBase {
    private String placementId;
    /**
     * When true, initSdk does not start init, so init begins only from startLoad or an SDK error.
     */
    private boolean delayInit;

    private boolean loading = false;
    private boolean playing = false;
    private boolean playPending = false;

    /**
     * Nothing is loaded or initialized here; load or initSdk must be called.
     */
    public VungleFullAd(Context context, String placementId, boolean delayInit) {
        super();
        this.context = context;
        this.placementId = placementId;
        this.delayInit = delayInit;
    }

    private void startLoad() {
        // Set before init so that initCallback.onSuccess knows a load is waiting.
        loading = true;
        if (Vungle.isInitialized()) {
            reportLoadStart();
            Vungle.loadAd(placementId, loadCallback);
        } else {
            VungleInitializer.getInstance().init(context, initCallback);
        }
    }

    @Override
    public boolean isLoaded() {
        // Example: while playPending is true this is false even if an ad is cached; while playing
        // it is true even if expired.
        return !playPending && (playing || !isExpired() && Vungle.canPlayAd(placementId));
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        super.load();
        if (playing || playPending) {
            return;
        }
        try {
            // Nothing is recreated on expiry; the same placement is requested again.
            if (isExpired()) {
                reportCacheExpire();
                setLoadTiming("auto_load_after_expired");
            }
            // The listener is dropped at each request, as in the other full-screen ads.
            listener = null;
            startLoad();
        } catch (Throwable e) {
            loading = false;
        }
    }

    @Override
    public void reload() {
        super.reload();
        load();
    }


    @Override
    public boolean onShowRequested() {
        // A second request during a pending play does nothing.
        if (playPending) {
            return false;
        }
        // Every path returns false, so the return value does not tell whether playback began;
        // playPending and playCallback carry that.
        if (Vungle.canPlayAd(placementId)) {
            playPending = true;
            // Stays true until the play starts, ends or fails; each of those callbacks sets it
            // back to false.
            AdManager.getInstance(context).setFinishOnStop(true);
            Vungle.playAd(placementId, new AdConfig(), playCallback);
        }
        return false;
    }

    /**
     * Acts only when the SDK is not initialized. It clears a pending play and, unless init is
     * delayed, starts init with no callback.
     */
    public void initSdk() {
        if (!Vungle.isInitialized()) {
            playPending = false;
            if (!delayInit) {
                VungleInitializer.getInstance().init(context, null);
            }
        }
    }

    @Override
    public String getAdId() {
        return placementId;
    }

    @Override
    public String getAdType() {
        return "full_vungle";
    }

    private LoadAdCallback loadCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String id) {
            reportLoaded();
            retryCount = 0;
            loading = false;
            if (null != listener) {
                listener.onLoaded();
            }
            if (null != eventListener) {
                eventListener.onLoaded(VungleFullAd.this);
            }
        }

        @Override
        public void onError(String id, Throwable cause) {
            loading = false;
            if (null != listener) {
                listener.onLoadFailed();
            }
            if (cause instanceof VungleException) {
                int errorCode = ((VungleException) cause).getExceptionCode();
                reportLoadFail(String.valueOf(errorCode));
                // Code 20 is retried up to maxRetry times, and retryCount resets in onAdLoad. A
                // cause that is not a VungleException is neither reported nor retried.
                if (errorCode == 20) {
                    if (retryCount < maxRetry) {
                        retryCount++;
                        load();
                    }
                } else if (errorCode == VungleException.VUNGLE_NOT_INTIALIZED) {
                    VungleInitializer.getInstance().init(context, initCallback);
                }
            }
        }
    };

    private PlayAdCallback playCallback = new PlayAdCallback() {
        @Override
        public void onAdEnd(String id, boolean completed, boolean isClicked) {
            // Both flags are cleared before load below, which returns early while either
            // is set.
            playPending = false;
            AdManager.getInstance(context).setFinishOnStop(false);
            playing = false;
            if (null != listener) {
                listener.onDismissed();
            }
            // The click is reported before the reload below, since load drops the
            // listener.
            if (isClicked) {
                // isClicked comes with the end event, so the click is reported only after
                // dismissal.
                reportClick();
                if (null != listener) {
                    listener.onClick();
                }
            }
            if (forceReload) {
                if (null != listener) {
                    listener.onReady(VungleFullAd.this);
                }
                setLoadTiming("auto_load_after_show");
                load();
            }
            listener = null;
        }

        @Override
        public void onAdStart(String id) {
            // Playback has begun, so isLoaded now rests on playing instead of the cache.
            playPending = false;
            AdManager.getInstance(context).setFinishOnStop(false);
            reportShow();
            playing = true;
            if (null != listener) {
                listener.onImpression();
            }
            if (null != eventListener) {
                eventListener.onImpression();
            }
        }

        @Override
        public void onError(String id, Throwable cause) {
            AdManager.getInstance(context).setFinishOnStop(false);
            playing = false;
            if (cause instanceof VungleException) {
                int errorCode = ((VungleException) cause).getExceptionCode();
                if (errorCode == VungleException.AD_EXPIRED) {
                    // Cleared first, because load returns early while a play is pending.
                    playPending = false;
                    load();
                } else if (errorCode == VungleException.VUNGLE_NOT_INTIALIZED) {
                    VungleInitializer.getInstance().init(context, initCallback);
                } else if (errorCode == 8) {
                    return;
                }
            }
            // Any other outcome, including a non-Vungle cause, ends the pending play.
            playPending = false;
        }
    };

    private InitCallback initCallback = new InitCallback() {
        @Override
        public void onAutoCacheAdAvailable(String s) {
            // A cached ad for this placement ends the loading state without a loadAd call.
            if (TextUtils.equals(placementId, s)) {
                loading = false;
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (loading) {
                loading = false;
            }
        }

        @Override
        public void onSuccess() {
            // The request is made only while loading is true, as set by startLoad.
            if (loading) {
                reportLoadStart();
                Vungle.loadAd(placementId, loadCallback);
            }
        }
    };
}
