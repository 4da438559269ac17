package com.google.android.gms.ads.formats;

/**
 * Stand-in for Google Mobile Ads' NativeAdOptions: the options are kept and not otherwise used.
 */
public class NativeAdOptions {
    public static final int NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE = 2;
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;

    private NativeAdOptions() {
    }

    public static class Builder {
        /**
         * The setters drop their argument, unlike the SDK's builder.
         */
        public Builder setMediaAspectRatio(int ratio) {
            return this;
        }

        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
