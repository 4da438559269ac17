package com.sollalor.mediation.interstitial;

import android.content.Context;
import android.util.Log;

import com.sollalor.mediation.InterNetwork;
import com.sollalor.mediation.network.admob.GADInterAdOptions;
import com.sollalor.mediation.network.admob.GADInterAdUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A collection of interstitial ad units. Networks are tried in the order of the priority list;
 * when one fails to load (after its reloads), the next network in the list is tried.
 *
 */
public class InterAd implements InterAdListener {
    private Context context;
    private InterAdOptions gadOptions, untOptions, fanOptions;
    private InterNetwork initInterNetwork;
    private List<InterNetwork> priority;
    private InterAdListener listener;
    private InterNetwork network;

    private InterAdUnit ad;
    private boolean isLoaded;
    private int tempNumberReload = 0, numberReload = 0;
    // Position of the current network in the priority list.
    private int networkIndex;

    /**
     * Initial interstitial object depend on interstitial channel
     *
     * @param builder is {@link Builder} which required setting parameter
     */
    InterAd(Builder builder) {
        this.context = builder.context;
        this.gadOptions = builder.gadOptions;
        this.untOptions = builder.untOptions;
        this.fanOptions = builder.fanOptions;
        this.initInterNetwork = builder.initInterNetwork;
        this.priority = builder.priority;
        this.listener = builder.listener;
    }

    @Override
    public void onAdImpression(InterAdUnit ad) {
        if (listener != null) {
            listener.onAdImpression(ad);
        }
    }

    @Override
    public void onAdDismissed(InterAdUnit ad) {
        if (listener != null) {
            listener.onAdDismissed(ad);
        }
    }

    @Override
    public void onAdClicked(InterAdUnit ad) {
        if (listener != null) {
            listener.onAdClicked(ad);
        }
    }

    @Override
    public void onAdLoaded(InterAdUnit ad) {
        // Cleared again when a load replaces the ad or the ad is shown.
        this.isLoaded = true;
        if (listener != null) {
            listener.onAdLoaded(ad);
        }
    }

    /**
     * The number of load attempts per network before switching to the next one
     *
     * @param numberReload number
     */
    public void setNumberReload(int numberReload) {
        this.numberReload = numberReload;
        this.tempNumberReload = this.numberReload;
    }

    public void setListener(InterAdListener listener) {
        this.listener = listener;
    }

    /**
     * Check for interstitial ad loaded
     *
     * @return Boolean
     */
    public boolean isLoaded() {
        return this.isLoaded;
    }

    @Override
    public void onAdFailedToLoad(InterAdUnit ad, String eMess, int eCode) {
        Log.d("Inter Network", "=================> load inter fail message " + eMess + " code " + eCode + " network " + network);
        // Each failure consumes one attempt; only when they run out does the next network in the
        // priority list get tried.
        if (isReload()) {
            load(network);
        } else {
            switchAd();
        }
    }

    /**
     * Create and return a interstitial ad unit depended on network setting.
     *
     * @return InterAdUnit, or null if the network is unsupported or has no options
     */
    private InterAdUnit createAd() {
        InterAdUnit ad = null;
        // Only GAD is handled here; any other network yields null, which makes load skip straight
        // to the next network.
        switch (network) {
            case GAD:
                if (gadOptions == null) {
                    return null;
                }
                ad = new GADInterAdUnit(context, (GADInterAdOptions) gadOptions, this);
                break;
        }
        return ad;
    }

    /**
     * Switch to the next network in the priority list, or report failure when none is left
     *
     */
    private void switchAd() {
        // The position of the current network drives the fallback; a starting network not in the
        // list gives -1, so the search starts at index 0.
        int nextIndex = networkIndex;
        nextIndex++;
        // Past the end of the list the caller gets a single failure with code 0 and the last unit
        // tried, which may be null.
        if (nextIndex >= priority.size()) {
            String eMess = "All ads are disabled/failed to load";
            if (listener != null) {
                listener.onAdFailedToLoad(ad, eMess, 0);
            }
            return;
        }
        // The attempt counter is reset so each network gets the full numberReload attempts.
        this.tempNumberReload = numberReload;
        this.networkIndex = nextIndex;
        InterNetwork nextInterNetwork = priority.get(nextIndex);
        load(nextInterNetwork);
    }

    /**
     * Show the current interstitial ad, if any.
     * The ad may not be loaded yet, so check isLoaded().
     *
     */
    public void show() {
        if (ad == null) {
            return;
        }
        this.isLoaded = false;
        this.ad.show();
    }

    /**
     * The network is stored before createAd because createAd and the fail callback read this
     * field. A throwing load is printed and falls back to the next network.
     */
    private void load(InterNetwork network) {
        try {
            this.network = network;
            this.isLoaded = false;
            this.ad = createAd();
            if (ad != null) {
                Log.d("Inter Network", "=================> load inter network" + network);
                ad.setInterNetwork(network);
                ad.load();
            } else {
                switchAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
            switchAd();
        }
    }

    /**
     * Start loading from the initial network. Loading is asynchronous, so check isLoaded() before showing.
     */
    public void load() {
        this.tempNumberReload = numberReload;
        this.networkIndex = priority.indexOf(initInterNetwork);
        this.load(this.initInterNetwork);
    }

    /**
     * Consume one reload attempt
     *
     * @return true if the current network should be loaded again
     */
    public boolean isReload() {
        tempNumberReload--;
        return tempNumberReload > 0;
    }


    /**
     * Builder for InterAd.
     * Collects options, priority and listener used to build the interstitial object.
     */
    public static class Builder {
        private Context context = null;
        private InterAdOptions gadOptions = null;
        private InterAdOptions untOptions = null;
        private InterAdOptions fanOptions = null;
        private InterNetwork initInterNetwork = null;
        private List<InterNetwork> priority = Collections.emptyList();
        private InterAdListener listener = null;

        /**
         * Create Builder of interstitial ad
         *
         * @param context context used to create the ad units
         */
        public Builder(Context context) {
            this.context = context;
            this.gadOptions = null;
            this.untOptions = null;
            this.fanOptions = null;
            // Default order is UNT then GAD, and the first entry becomes the initial network
            // unless setChannel or setPriority changes it.
            this.priority = new ArrayList<InterNetwork>() {
                {
                    add(InterNetwork.UNT);
                    add(InterNetwork.GAD);
                }
            };
            this.initInterNetwork = this.priority.get(0);
        }

        /**
         * Option for google interstitial ad
         * <p>
         *
         * @param gadOptions {@link GADInterAdOptions} for google interstitial
         * @return instance w/ option for GAD
         */
        public Builder setGadOptions(InterAdOptions gadOptions) {
            this.gadOptions = gadOptions;
            return this;
        }

        /**
         * Option for FAN interstitial ad
         * <p>
         *
         * @param fanOptions options for FAN interstitial
         * @return instance w/ option for FAN
         */
        public Builder setFANOptions(InterAdOptions fanOptions) {
            this.fanOptions = fanOptions;
            return this;
        }

        /**
         * Option for UNT interstitial ad
         * <p>
         *
         * @param untOptions options for UNT interstitial
         * @return instance w/ option for UNT
         */
        public Builder setUNTOptions(InterAdOptions untOptions) {
            this.untOptions = untOptions;
            return this;
        }

        /**
         * Set channel used for the first load request.
         * If {@link #setPriority(String)} called , the channel will be overwritten as first index of priority list
         *
         * @param channel {@link InterNetwork} will be overwritten by priority
         * @return instance w/ first index request
         */
        public Builder setChannel(InterNetwork channel) {
            this.initInterNetwork = channel;
            return this;
        }

        /**
         * Set the order in which interstitial networks are tried.
         * <p>
         * Each network must be separated by comma. Example : UNT,GAD,FAN.
         * Entries that cannot be parsed are skipped.
         *
         *
         * @param priority Interstitial channels, each one of {@link InterNetwork}, separated by comma
         * @return instance w/ priority list
         */
        public Builder setPriority(String priority) {
            // An empty string keeps the current list; entries that fromString rejects are dropped.
            // If every entry is rejected the previous list and channel are kept.
            if (!priority.isEmpty()) {

                List<InterNetwork> temp = new LinkedList<>();
                String[] adPriorityList = priority.split(",");
                for (String adNetwork : adPriorityList) {
                    try {
                        InterNetwork channel = InterNetwork.fromString(adNetwork.trim());
                        temp.add(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (temp.size() > 0) {
                    this.priority = temp;
                    // The parsed list's first entry replaces any channel set earlier, so call
                    // setChannel after setPriority to start elsewhere.
                    this.setChannel(this.priority.get(0));
                }
            }
            return this;
        }

        /**
         * Build the InterAd from the collected settings
         *
         * @return interstitial object instance
         */
        public InterAd build() {
            return new InterAd(this);
        }

        /**
         * Respond for interstitial ad callback
         * <p>
         *
         * @param listener {@link InterAdListener} A desired interstital callback controller from external
         * @return instance w/ callback from external
         * @see InterAdListener
         */
        public Builder setListener(InterAdListener listener) {
            this.listener = listener;
            return this;
        }
    }
}
