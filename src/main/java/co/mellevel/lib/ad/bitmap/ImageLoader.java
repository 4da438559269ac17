/*
 * Loads an image URL as a Bitmap through Glide and passes the outcome to an ImageCallback. load
 * binds a Glide RequestManager to the given Context and hands it to loadBitmap. loadBitmap
 * attaches an anonymous SimpleTarget, and Glide later calls that target's success or failure
 * method, which passes the result on.
 */
package co.mellevel.lib.ad.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class ImageLoader {

    public static void load(Context context, String url, final ImageCallback callback) {
        loadBitmap(Glide.with(context), url, callback);
    }

    /**
     * Loads the url as a bitmap and reports the result to the callback.
     */
    private static void loadBitmap(RequestManager requestManager, String url, final ImageCallback callback) {
        requestManager.load(url).asBitmap().into(new SimpleTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // A null callback is allowed; the result is then dropped.
                if (null != callback) {
                    callback.onBitmapLoaded(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                if (null != callback) {
                    callback.onLoadFailed();
                }
            }
        });
    }
}
