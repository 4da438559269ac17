package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for Google Mobile Ads' MediaContent: the main image of a native ad.
 */
public class MediaContent {
    private final Drawable mainImage;

    public MediaContent(Drawable mainImage) {
        this.mainImage = mainImage;
    }

    public Drawable getMainImage() {
        return mainImage;
    }
}
