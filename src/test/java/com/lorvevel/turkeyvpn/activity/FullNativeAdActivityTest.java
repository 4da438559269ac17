package com.lorvevel.turkeyvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.ad.AdManager2;

import com.lorvevel.turkeyvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullNativeAdActivityTest {

    /**
     * The placement name picks which ready ad the page shows.
     */
    private static FullNativeAdActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullNativeAdActivity.class)
                .putExtra("placement_name", "full_native");
        return Robolectric.buildActivity(FullNativeAdActivity.class, intent).setup().get();
    }

    @Test
    public void showsReadyNativeAdOfItsPlacement() {
        // AdManager2 keeps its ads across tests, so it is cleared first.
        AdManager2.clearAll();
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A load for "app_launch" fills the ad the "full_native" placement shows. The looper is
        // idled so the load completes.
        new AdManager2.Builder(host).withConfigKey("app_launch").build().loadAds();
        shadowOf(Looper.getMainLooper()).idle();

        FullNativeAdActivity page = open();
        assertFalse(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        View ad = page.findViewById(R.id.ad_native_container);
        assertSame(page.findViewById(R.id.ad_container), ad.getParent());
        // The headline comes from the loaded test ad.
        assertEquals("Test ad ca-app-pub-0000000000000000/1000000002",
                ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString());
    }

    @Test
    public void closesAtOnceWithoutAReadyAd() {
        AdManager2.clearAll();
        // Without a ready ad the page finishes during setup.
        assertTrue(open().isFinishing());
    }
}
