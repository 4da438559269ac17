package com.google.android.gms.ads;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Part of the Google Mobile Ads stand-in: the shared main-looper handler on which every load and
 * show reports, and the plain placeholder art of the stand-in ads. An empty unit id fails like an
 * invalid request.
 */
public final class StubAds {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private StubAds() {
    }

    public static void post(Runnable task) {
        HANDLER.post(task);
    }

    public static boolean isValidUnit(String adUnitId) {
        return !TextUtils.isEmpty(adUnitId);
    }

    /**
     * A solid placeholder: teal for media, orange for icons.
     */
    public static Drawable placeholder(boolean icon) {
        ColorDrawable drawable = new ColorDrawable(icon ? Color.rgb(0xF5, 0x7C, 0x00) : Color.rgb(0x00, 0x79, 0x6B));
        drawable.setBounds(0, 0, icon ? 96 : 640, icon ? 96 : 360);
        return drawable;
    }
}
