package com.facebook.ads;

import android.app.Activity;

/**
 * Stand-in for Audience Network's full-screen activity; the stand-in ads never start it.
 */
public class AudienceNetworkActivity extends Activity {
}
