package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

/**
 * Callback for the main image bitmap of a native ad.
 */
public interface ImageLoadListener {
    /**
     * @param nativeAd The ad the bitmap belongs to
     * @param bitmap   Loaded bitmap
     */
    void onBitmapLoaded(BaseNativeAd nativeAd, Bitmap bitmap);
}
