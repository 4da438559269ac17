package com.sollalor.mediation.interstitial;

/**
 * Defines custom options to be applied to an interstitial ad
 *
 */
public abstract class InterAdOptions {
    private boolean isTestMode;
    private String adUnitId;

    /**
     * Create interstitial option depend on channel
     *
     * @param builder initial option
     */
    protected InterAdOptions(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.isTestMode = builder.isTestMode;
    }

    /**
     * Option of test mode on interstitial ad
     *
     * @return Test mode active state
     */
    public boolean isTestMode() {
        return this.isTestMode;
    }

    /**
     * Get interstitial ad unit id
     *
     * @return ad unit id
     */
    public String getAdUnitId() {
        return this.adUnitId;
    }

    /**
     * Builder for InterAdOptions
     *
     * @param <T> is {@link InterAdOptions}
     * @param <B> is {@link Builder}
     */
    public static abstract class Builder<T extends InterAdOptions, B extends Builder<T, B>> {
        /**
         * Defaults are test mode off and an empty ad unit id until set on the builder.
         */
        boolean isTestMode = false;
        String adUnitId = "";

        /**
         * Enable test mode for the interstitial ad
         *
         * @return option enabling for Test mode
         */
        public B enableTestMode() {
            this.isTestMode = true;
            // Returning the subclass type B lets chained calls keep access to subclass setters;
            // the cast is unchecked and only holds if B is the concrete builder's own type.
            return (B) this;
        }

        /**
         * Set interstitial ad unit id
         *
         * @param adUnitId ad unit id
         * @return instance w/ ad unit id
         */
        public B setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return (B) this;
        }

        /**
         * Create a new {@link InterAdOptions}
         *
         * @return Interstitial option
         */
        public abstract T build();
    }
}
