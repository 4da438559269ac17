/*
 * Holds a native ad's assets and fetches its icon and main image from URLs with ImageLoader,
 * storing each bitmap in a field and passing it to an optional listener. For a HomeNativeAd the
 * bitmaps are also written to a given file path, failures go to the AdEventListener, and the
 * iconLoaded and imageLoaded flags, read across both callbacks, decide when scheduleShow is
 * called. Other subclasses get bundled placeholder drawables on failure, handed to the same
 * listeners. A fetch does nothing when its URL is empty.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.AdDrawableIds;
import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.core.AdEventListener;
import co.mellevel.lib.ad.bitmap.ImageCallback;
import co.mellevel.lib.ad.bitmap.ImageLoader;

import java.io.FileOutputStream;

public abstract class BaseNativeAd extends AdBase {
    /**
     * Set by the icon and image fetches below; AdmobNativeAd also sets iconUrl and reads icon.
     */
    public Bitmap icon;
    public Bitmap image;
    public String iconUrl;
    public String imageUrl;

    /**
     * Public text assets for subclasses to fill; starRating stays 0.0 until one does.
     */
    public String headline;
    public String body;
    public String callToAction;
    public float starRating = 0.0f;

    /**
     * One listener of each kind; the setters replace the previous one, and with none set results
     * only land in the fields.
     */
    IconLoadListener iconListener;
    ImageLoadListener imageListener;

    /**
     * volatile makes a write from one fetch callback visible to the other even when they run on
     * different threads.
     */
    volatile boolean imageLoaded = false;
    volatile boolean iconLoaded = false;

    public abstract void registerView(final View containerView);

    public abstract void release();

    /**
     * Does nothing when iconUrl is empty. path matters only for a HomeNativeAd, where the bitmap
     * is also written there; a null or empty path skips the write.
     */
    void loadIconToFile(final String path) {
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.load(context.getApplicationContext(), iconUrl, new ImageCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // The field is set before the listener runs, so a listener may read icon
                    // instead of its argument.
                    icon = bitmap;
                    iconLoaded = true;
                    if (null != iconListener) {
                        iconListener.onBitmapLoaded(BaseNativeAd.this, bitmap);
                    }
                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        if (!TextUtils.isEmpty(path)) {
                            try (FileOutputStream fos = new FileOutputStream(path)) {
                                // The format follows the path's ending: "png" gives PNG, "webp"
                                // gives WEBP, and anything else, such as "icon.jpg", gives JPEG,
                                // each at quality 100. Write errors are swallowed and do not stop
                                // the show check below.
                                if (path.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (path.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        // Whichever of the icon or the image finishes second schedules the show,
                        // so a HomeNativeAd never shows with only one of them. An ad with no
                        // image is loaded once its icon is.
                        if (imageLoaded) {
                            ((HomeNativeAd) BaseNativeAd.this).scheduleShow();
                        } else if (TextUtils.isEmpty(imageUrl)) {
                            reportLoaded();
                            ((HomeNativeAd) BaseNativeAd.this).scheduleShow();
                        }
                    }
                }

                @Override
                public void onLoadFailed() {
                    // A HomeNativeAd reports the failure and gets no icon; other ads get the
                    // bundled placeholder passed to iconListener as if it had loaded, while
                    // iconLoaded stays false.
                    iconLoaded = false;
                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        AdEventListener eventListener = listener;
                        if (null != eventListener) {
                            eventListener.onLoadFailed();
                        }
                    } else {
                        icon = BitmapFactory.decodeResource(context.getResources(), AdDrawableIds.ad_load_icon);
                        if (null != iconListener) {
                            iconListener.onBitmapLoaded(BaseNativeAd.this, icon);
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirrors loadIconToFile for the main image. For a HomeNativeAd the load is reported
     * only once the image has arrived.
     */
    void loadImageToFile(final String path) {
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.load(context.getApplicationContext(), imageUrl, new ImageCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    image = bitmap;
                    imageLoaded = true;
                    if (null != imageListener) {
                        imageListener.onBitmapLoaded(BaseNativeAd.this, bitmap);
                    }
                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        // Reported before the file write and the icon check, so the load counts as
                        // done even while scheduleShow waits for the icon.
                        reportLoaded();
                        if (!TextUtils.isEmpty(path)) {
                            try (FileOutputStream fos = new FileOutputStream(path)) {
                                if (path.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (path.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        // Shows now if the icon is already in, or at once when the ad has no icon
                        // URL.
                        if (iconLoaded || TextUtils.isEmpty(iconUrl)) {
                            ((HomeNativeAd) BaseNativeAd.this).scheduleShow();
                        }
                    }
                }

                @Override
                public void onLoadFailed() {
                    // As for the icon, except that the fallback here is the default ad image.
                    imageLoaded = false;
                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        AdEventListener eventListener = listener;
                        if (null != eventListener) {
                            eventListener.onLoadFailed();
                        }
                    } else {
                        // Decoding the default image can run out of memory; the error is
                        // swallowed, leaving image unchanged and the listener uncalled.
                        try {
                            image = BitmapFactory.decodeResource(context.getResources(), AdDrawableIds.native_ad_default_image);
                            if (null != imageListener) {
                                imageListener.onBitmapLoaded(BaseNativeAd.this, image);
                            }
                        } catch (OutOfMemoryError ignore) {}
                    }
                }
            });
        }
    }

    void loadIcon() {
        // Fetches the icon without writing it to a file.
        loadIconToFile(null);
    }

    public void setIconListener(IconLoadListener iconLoadListener) {
        this.iconListener = iconLoadListener;
    }

    public void setImageListener(ImageLoadListener imageLoadListener) {
        this.imageListener = imageLoadListener;
    }

    /**
     * A native ad is shown by the caller binding it into its own views, so a show request alone
     * shows nothing.
     */
    @Override
    public boolean onShowRequested() {
        return false;
    }

}
