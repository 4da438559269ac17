/*
 * Picks one loaded ad to show for a screen from the placements named by an ordered list of timing
 * keys, or else waits for one to load and starts backup loads. showAd goes from each key through
 * AdManager.timingConfigs to AdManager.placementConfigs, tags every ad it meets, attaches the
 * inner relay listener, and starts preload loads through AdManager2. When nothing is ready and a
 * caller listener exists, waitStartTime marks an open wait. The relay, a timeout task and
 * onDestroy each close that wait by setting it back to zero. The instance observes the activity
 * lifecycle from construction until the activity's destroy event.
 */
package co.mellevel.lib.ad;

import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.core.AdCallback;
import co.mellevel.lib.ad.core.AdPlacement;
import co.mellevel.lib.ad.config.AdItem;
import co.mellevel.lib.ad.config.AdMode;
import co.mellevel.lib.ad.config.AdPlacementConfig;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdShow implements LifecycleObserver {
    private FragmentActivity activity;
    /**
     * Taken from the builder; when non-empty, showAd picks only ads whose id is listed here and
     * never consults blockedAdIds.
     */
    private List<String> allowedAdIds;
    private List<String> blockedAdIds;
    /**
     * Tried in order by showAd; the first key whose placement yields an ad ends the search, so
     * later keys are neither shown nor preloaded.
     */
    private List<String> timingKeys;
    /**
     * Not set by the builder; showAd writes the placement of each key it reads, so after a miss it
     * holds the last resolved key's placement, and it keeps an earlier call's value if no key
     * resolves. releaseAds acts on this value.
     */
    private String placement;
    private String scene;
    private boolean preloadEnabled;
    private AdCallback userListener;

    /**
     * Nonzero while showAd waits for a late load on behalf of userListener; whichever of the
     * relay, the timeout task or onDestroy acts first resets it to zero, so the others do nothing.
     */
    private long waitStartTime;

    /**
     * Attached to every ad showAd touches, so load results reach this instance rather than the
     * caller directly.
     */
    private AdCallback internalListener = new AdListenerRelay();

    private AdShow(Builder builder) {
        activity = builder.activity;
        allowedAdIds = builder.allowedIds;
        blockedAdIds = builder.blockedIds;
        timingKeys = builder.timingKeys;
        scene = builder.scene;
        preloadEnabled = builder.preloadEnabled;
        userListener = builder.listener;

        // Registering here makes onDestroy run with the activity's destroy, closing any open wait
        // and detaching listeners.
        activity.getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Closing the wait here makes a still-pending timeout task find zero and skip its release.
        if (waitStartTime > 0) {
            releaseAds();
            waitStartTime = 0;
        }
        // Walks every timing key's placement, which covers every ad showAd could have given the
        // relay.
        clearAdCallbacks();
        activity.getLifecycle().removeObserver(this);
    }

    private void clearAdCallbacks() {
        if (timingKeys == null) return;
        for (String timingKey : timingKeys) {
            Object configValue = AdManager.timingConfigs.get(timingKey);
            if (!(configValue instanceof AdPlacementConfig)) continue;
            AdPlacementConfig placementConfig = (AdPlacementConfig) configValue;
            AdPlacement placement = AdManager.placementConfigs.get(placementConfig.placement);
            if (placement == null) continue;
            for (AdItem adItem : placement.getAds()) {
                AdBase adBase = adItem.ad;
                if (adBase != null) {
                    adBase.setEventListener(null);
                }
            }
        }
    }

    /**
     * Starts a load for every fallback key of every resolvable timing key, each through a fresh
     * AdManager2 loader tagged with scene; it runs when showAd finds nothing and again on each
     * failure during a wait.
     */
    private void preloadFallbacks() {
        if (timingKeys == null) return;
        for (String timingKey : timingKeys) {
            Object configValue = AdManager.timingConfigs.get(timingKey);
            if (!(configValue instanceof AdPlacementConfig)) continue;
            AdPlacementConfig placementConfig = (AdPlacementConfig) configValue;
            if (placementConfig.fallbackKeys != null) {
                for (String fallbackKey : placementConfig.fallbackKeys) {
                    AdManager2.Builder loaderBuilder = new AdManager2.Builder(activity);
                    loaderBuilder.withConfigKey(fallbackKey);
                    loaderBuilder.withFallback(preloadEnabled);
                    loaderBuilder.withPlacementTag(scene);
                    loaderBuilder.build().loadAds();
                }
            }
        }
    }

    /**
     * Marks every ad of the current placement inactive, ending a wait without a show; a placement
     * missing from the map leaves everything unchanged.
     */
    private void releaseAds() {
        if (!AdManager.placementConfigs.containsKey(placement)) return;

        for (AdItem adItem : AdManager.placementConfigs.get(placement).getAds()) {
            AdBase adBase = adItem.ad;
            if (adBase != null) {
                adBase.setPlacement(placement);
                adBase.setActive(false);
            }
        }
    }

    public AdBase showAd() {
        AdBase retVal = null;
        if (timingKeys != null && !timingKeys.isEmpty()) {
            int waitSeconds = 0;
            for (String timingKey : timingKeys) {
                Object configValue = AdManager.timingConfigs.get(timingKey);
                if (!(configValue instanceof AdPlacementConfig)) continue;
                AdPlacementConfig placementConfig = (AdPlacementConfig) configValue;
                // Overwritten for each key, so when nothing is found the wait uses the seconds and
                // placement of the last resolved key.
                waitSeconds = placementConfig.waitSeconds;
                placement = placementConfig.placement;
                AdPlacement actualPlacement = AdManager.placementConfigs.get(placement);
                if (actualPlacement != null) {
                    for (AdItem adItem : actualPlacement.getAds()) {
                        AdBase adBase = adItem.ad;
                        if (adBase != null) {
                            adBase.setPlacement(placement);
                            adBase.setVpnCountry(scene);
                            if (adItem.ad instanceof HomeNativeAd) {
                                ((HomeNativeAd) adItem.ad).setDelaySeconds(placementConfig.delaySeconds);
                            }

                            // Only the first loaded ad that passes the lists is chosen; a loaded
                            // ad that a list rejects gets no listener and is passed over.
                            if (adItem.ad.isLoaded() && retVal == null) {
                                // Only ads listed here may be shown
                                boolean hasAllowList = allowedAdIds != null && !allowedAdIds.isEmpty();
                                if (hasAllowList) {
                                    boolean whitelisted = false;
                                    for (String adId : allowedAdIds) {
                                        if (TextUtils.equals(adItem.ad.getAdId(), adId)) {
                                            whitelisted = true;
                                            break;
                                        }
                                    }
                                    if (whitelisted) {
                                        retVal = adBase;
                                        retVal.setEventListener(internalListener);
                                    }
                                    // continue moves to the next ad, so with an allow list set the
                                    // block list is never checked.
                                    continue;
                                }

                                // Ads listed here are skipped
                                boolean hasBlockList = blockedAdIds != null && !blockedAdIds.isEmpty();
                                if (hasBlockList) {
                                    boolean blacklisted = false;
                                    for (String adId : blockedAdIds) {
                                        if (TextUtils.equals(adItem.ad.getAdId(), adId)) {
                                            blacklisted = true;
                                            break;
                                        }
                                    }
                                    if (!blacklisted) {
                                        retVal = adBase;
                                        retVal.setEventListener(internalListener);
                                    }
                                    continue;
                                }

                                // With neither list set, the first loaded ad in placement order
                                // wins.
                                retVal = adBase;
                                retVal.setEventListener(internalListener);
                            } else {
                                // Ads not yet loaded still get the relay, so a later load or
                                // failure reaches this instance.
                                adBase.setEventListener(internalListener);

                                if (retVal != null) {
                                    // Ads after the chosen one in the same placement are marked
                                    // active.
                                    adItem.ad.setActive(true);
                                }
                            }
                        }
                    }
                }

                // Each visited key's preload keys load whether or not an ad was found.
                if (placementConfig.preloadKeys != null) {
                    for (String preloadKey : placementConfig.preloadKeys) {
                        AdManager2.Builder loaderBuilder = new AdManager2.Builder(activity);
                        loaderBuilder.withConfigKey(preloadKey);
                        loaderBuilder.withFallback(preloadEnabled);
                        loaderBuilder.withPlacementTag(scene);
                        loaderBuilder.build().loadAds();
                    }
                }

                if (retVal != null) {
                    // Moves the chosen ad behind the next carousel ad, so a later call can prefer
                    // a different one.
                    rotateCarouselTo(placement, retVal);
                    break;
                }
            }

            // Logged once per call for the last placement visited, whether or not an ad is
            // returned.
            if (!TextUtils.isEmpty(placement)) {
                Map<String, String> params = new HashMap<>();
                params.put("placement", placement);
                StatAgent.logEventWithParams(activity, "ad_show_expected_all", params);
                if (retVal == null) {
                    if (userListener == null) {
                        // Without a caller listener nobody would hear of a late load, so the
                        // placement's ads are released at once.
                        releaseAds();
                    } else {
                        waitStartTime = System.currentTimeMillis();
                        // With waitSeconds 0 no timeout is posted and the wait stays open until
                        // the relay or onDestroy closes it; waitSeconds 5 posts a release after
                        // 5000 ms.
                        if (waitSeconds > 0) {
                            // new Handler() binds to the calling thread's Looper, so a call that
                            // starts a timed wait needs a thread that has one.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Zero here means a load or onDestroy already closed the wait.
                                    if (waitStartTime > 0) {
                                        releaseAds();
                                        waitStartTime = 0;
                                    }
                                }
                            }, waitSeconds * 1000);
                        }
                    }
                }
            }
        }

        if (retVal == null) {
            // Runs both after a fruitless search and when no timing keys were set.
            preloadFallbacks();
        }
        return retVal;
    }

    // Swaps the shown carousel ad with the next carousel ad after it
    private void rotateCarouselTo(String placement, AdBase adBase) {
        AdPlacement adPlacement = AdManager.placementConfigs.get(placement);
        if (adPlacement == null) return;

        List<AdItem> itemList = adPlacement.getAds();
        int len = itemList.size();
        int firstPos = -1;
        int lastPos = -1;

        // Only CAROUSEL items count: with [CAROUSEL a, other mode, CAROUSEL b] and a shown,
        // firstPos is 0 and lastPos 2, and the swap puts b first. A shown ad that is not CAROUSEL,
        // or is the last CAROUSEL item, changes nothing.
        for (int i = 0; i < len; i++) {
            AdItem item = itemList.get(i);
            if (item.adMode == AdMode.CAROUSEL) {
                if (item.ad == adBase) {
                    firstPos = i;
                } else if (firstPos >= 0) {
                    lastPos = i;
                    break;
                }
            }
        }

        if (firstPos >= 0 && lastPos >= 0
                && firstPos < lastPos) {
            Collections.swap(itemList, firstPos, lastPos);
        }
    }

    /**
     * True as soon as any listed placement holds a loaded ad; unknown placements are skipped, and
     * a call with no arguments returns false.
     */
    public static boolean hasReadyAd(String... placements) {
        for (String placement : placements) {
            AdPlacement adPlacement = AdManager.placementConfigs.get(placement);
            if (adPlacement == null) continue;
            for (AdItem adItem : adPlacement.getAds()) {
                if (adItem.ad != null && adItem.ad.isLoaded()) {
                    return true;
                }
            }
        }
        return false;
    }

    private class AdListenerRelay implements AdCallback {

        @Override
        public void onLoaded(AdBase ad) {
            // Forwards only the first load of an open wait and closes it, so the timeout task then
            // finds zero and releases nothing.
            if (userListener != null && waitStartTime > 0) {
                waitStartTime = 0;
                userListener.onLoaded(ad);
            }
        }

        @Override
        public void onImpression() {
        }

        @Override
        public void onLoadFailed() {
            // Only a failure during an open wait counts; once an ad was shown or the wait ended,
            // failures are not forwarded.
            if (waitStartTime <= 0) return;
            if (userListener != null) {
                userListener.onLoadFailed();
            }

            // Each failure during the wait starts the fallback loads again.
            preloadFallbacks();
        }
    }

    public static class Builder {
        private FragmentActivity activity;
        private List<String> allowedIds;
        private List<String> blockedIds;
        private List<String> timingKeys;
        private String scene;
        private AdCallback listener;
        /**
         * Passed to every AdManager2 loader's withFallback.
         */
        private boolean preloadEnabled = true;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * Passing no ids leaves earlier settings as they are. Passing ids clears the allow list.
         */
        public Builder blockIds(String... adIds) {
            if (adIds.length > 0) {
                allowedIds = null;
                blockedIds = new ArrayList<>();
                Collections.addAll(blockedIds, adIds);
            }
            return this;
        }

        /**
         * A call with no keys keeps the earlier list; key order is the search order in showAd.
         */
        public Builder setTimings(String... timings) {
            if (timings.length > 0) {
                timingKeys = new ArrayList<>();
                Collections.addAll(timingKeys, timings);
            }
            return this;
        }

        public Builder setScene(String scene) {
            this.scene = scene;
            return this;
        }

        public Builder setListener(AdCallback listener) {
            this.listener = listener;
            return this;
        }

        public AdShow build() {
            return new AdShow(this);
        }
    }
}
