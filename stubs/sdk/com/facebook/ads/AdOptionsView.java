package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for Audience Network's AdOptionsView: a plain "AdChoices" label.
 */
public class AdOptionsView extends TextView {

    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout layout) {
        super(context);
        setText("AdChoices");
    }
}
