/*
 * Callback contract for a bitmap load: one method for success, one for failure.
 */
package co.mellevel.lib.ad.bitmap;

import android.graphics.Bitmap;

public interface ImageCallback {

    void onBitmapLoaded(Bitmap resource);

    void onLoadFailed();
}
