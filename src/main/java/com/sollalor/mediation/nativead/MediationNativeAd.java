/*
 * Runs a native-ad waterfall. load(View) starts with the chosen network. Each failure that comes
 * back through this class's own NativeAdListener methods either retries the same network while the
 * reload budget lasts, or moves to the next entry of the priority list. createAd passes this
 * object to the unit as its listener, so loaded, click and impression events return here and are
 * forwarded to the outside listener. When the list runs out, the outside listener gets one failure
 * with code 0.
 */
package com.sollalor.mediation.nativead;

import android.content.Context;
import android.view.View;

import com.sollalor.mediation.NativeNetwork;
import com.sollalor.mediation.network.admob.GANAdOptions;
import com.sollalor.mediation.network.admob.GANAdUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MediationNativeAd implements NativeAdListener {
    private List<NativeNetwork> priority;
    private NativeAdListener listener;

    /**
     * tempNumberReload is the remaining retry budget for the current network and is reset to
     * numberReload whenever a load starts or the chain advances.
     */
    private int tempNumberReload = 0, numberReload = 0;
    private Context context;
    private NativeAdUnit ad;
    private boolean isLoaded;
    /**
     * initNetwork is where every public load starts; network is the one currently loading and is
     * what createAd switches on.
     */
    private NativeNetwork initNetwork, network;
    // Position of the current network in the priority list.
    private int networkIndex;
    private NativeAdOptions ganOptions;

    MediationNativeAd(Builder builder) {
        context = builder.context;
        ganOptions = builder.ganOptions;
        initNetwork = builder.initNativeNetwork;
        priority = builder.priority;
        listener = builder.listener;
    }

    @Override
    public void onAdImpression(NativeAdUnit ad) {
        if (listener != null)
            listener.onAdImpression(ad);
    }

    @Override
    public void onAdClicked(NativeAdUnit ad) {
        if (listener != null)
            listener.onAdClicked(ad);
    }

    @Override
    public void onAdFailedToLoad(NativeAdUnit nativeAdUnit, View nativeAd, String errorMessage, int errorCode) {
        // With numberReload 3, the first two failures of a network reload it and the third moves
        // on, so it is tried three times; with 0 or 1 the first failure moves on.
        if (isReload()) {
            load(network, nativeAd);
            return;
        }
        switchAd(nativeAd);
    }

    @Override
    public void onAdLoaded(NativeAdUnit nativeAdUnit, View nativeAd) {
        isLoaded = true;
        if (listener != null)
            listener.onAdLoaded(nativeAdUnit, nativeAd);
    }

    /**
     * Also refills the current budget, so calling it mid-chain gives the current network a fresh
     * count.
     */
    public void setNumberReload(int numberReload) {
        this.numberReload = numberReload;
        tempNumberReload = this.numberReload;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    private NativeAdUnit createAd() {
        NativeAdUnit ad = null;

        // Only GAN has a case here; any other network, or GAN without options, yields null, and
        // load then skips to the next entry.
        switch (network) {
            case GAN:
                if (ganOptions == null) return null;
                ad = new GANAdUnit(context, (GANAdOptions) ganOptions, this);
                break;
        }

        return ad;
    }

    private boolean switchAd(View nativeAd) {
        // The position is -1 when the starting network is not in the list (for example, a
        // setChannel value outside the priority), so the chain starts from the first entry.
        int currAdIndex = networkIndex + 1;
        if (currAdIndex >= priority.size()) {
            String eMess = "All ads are disabled/failed to load";
            if (listener != null) {
                // ad is the last unit created, which is null if no network produced one.
                listener.onAdFailedToLoad(ad, nativeAd, eMess, 0);
            }
            return false;
        }
        NativeNetwork nextChannel = priority.get(currAdIndex);
        networkIndex = currAdIndex;
        // The budget is reset before load starts the next network, so a failure reported
        // synchronously during that load has the full budget.
        tempNumberReload = numberReload;
        load(nextChannel, nativeAd);
        return true;
    }

    public void show() {
        if (ad == null) return;
        ad.show();
    }

    /**
     * Used for both retries and advancing; it leaves networkIndex alone, so a retry stays at the
     * same position.
     */
    private void load(NativeNetwork network, View nativeAd) {
        try {
            this.network = network;
            isLoaded = false;
            ad = createAd();
            if (ad != null) {
                ad.setNativeNetwork(this.network);
                ad.load();
            } else {
                switchAd(nativeAd);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while creating or starting the unit counts as a failure of this network
            // and draws from the same reload budget.
            onAdFailedToLoad(null, nativeAd, "error!", -1);
        }
    }

    public void load(View nativeAd) {
        tempNumberReload = numberReload;
        // The position is recomputed on every public load, so a second call restarts the chain
        // from the starting network.
        networkIndex = priority.indexOf(initNetwork);
        load(initNetwork, nativeAd);
    }

    public boolean isReload() {
        tempNumberReload--;
        // Decrements before testing, e.g. a budget of 2 gives one retry (2→1 true, then 1→0
        // false).
        return tempNumberReload > 0;
    }

    public static class Builder {

        private Context context = null;
        private NativeAdOptions ganOptions = null, gabOptions = null, fanOptions = null;
        private NativeNetwork initNativeNetwork = null;
        private List<NativeNetwork> priority = Collections.emptyList();
        private NativeAdListener listener = null;

        public Builder(Context context) {
            this.context = context;
            this.ganOptions = null;
            this.gabOptions = null;
            this.fanOptions = null;
            // The default priority is a single GAN entry, which is also the starting network.
            this.priority = new ArrayList<NativeNetwork>() {
                {
                    add(NativeNetwork.GAN);
                }
            };
            this.initNativeNetwork = priority.get(0);
        }

        public Builder setGANOptions(NativeAdOptions ganOptions) {
            this.ganOptions = ganOptions;
            return this;
        }

        public Builder setGABOptions(NativeAdOptions gabOptions) {
            this.gabOptions = gabOptions;
            return this;
        }

        public Builder setFANOptions(NativeAdOptions options) {
            this.fanOptions = options;
            return this;
        }


        public Builder setChannel(NativeNetwork channel) {
            this.initNativeNetwork = channel;
            return this;
        }


        /**
         * Takes a comma-separated list: each trimmed name goes through NativeNetwork.fromString,
         * and names that throw are skipped. If at least one name parses, the list replaces the
         * priority and its first entry becomes the starting network. An empty string or no
         * parsable name keeps the current settings, and a later setChannel overrides the start.
         */
        public Builder setPriority(String priority) {
            if (!priority.isEmpty()) {
                List<NativeNetwork> temp = new LinkedList<>();
                String adPriorityList[] = priority.split(",");
                NativeNetwork channel;
                for (String adNetwork : adPriorityList) {
                    try {
                        channel = NativeNetwork.fromString(adNetwork.trim());
                        temp.add(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (temp.size() > 0) {
                    this.priority = temp;
                    this.setChannel(this.priority.get(0));
                }
            }

            return this;
        }

        public Builder setListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The built object keeps the builder's priority list itself, not a copy.
         */
        public MediationNativeAd build() {
            return new MediationNativeAd(this);
        }

    }


}
