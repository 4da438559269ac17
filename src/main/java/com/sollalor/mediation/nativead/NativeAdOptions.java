/*
 * Base for per-network native ad options, holding the ad unit id taken from a self-typed builder
 * whose setters return the concrete builder for chaining.
 */
package com.sollalor.mediation.nativead;

public abstract class NativeAdOptions {
    private String adUnitId;

    protected NativeAdOptions(final Builder builder) {
        this.adUnitId = builder.adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public static abstract class Builder<T extends NativeAdOptions, B extends Builder<T, B>> {
        boolean isEnabled = true;
        String adUnitId = "";

        public Builder() {
        }

        public B setAdUnitId(final String adUnitId) {
            this.adUnitId = adUnitId;
            // Unchecked cast to B, which holds while each subclass declares itself as B.
            return (B) this;
        }


        public abstract T build();
    }

}
