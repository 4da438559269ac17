package com.vungle.warren.ui;

import android.app.Activity;

/**
 * Stand-in for Vungle's full-screen activity; the stand-in never starts it.
 */
public class VungleActivity extends Activity {
}
