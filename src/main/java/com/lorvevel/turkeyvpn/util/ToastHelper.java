package com.lorvevel.turkeyvpn.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from a string resource or a text.
 */
public class ToastHelper {

    public static void showToast(Context context, int resId) {
        // Toast needs a thread with a Looper, usually the main thread.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
