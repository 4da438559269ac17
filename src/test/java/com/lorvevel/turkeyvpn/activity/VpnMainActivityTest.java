package com.lorvevel.turkeyvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import co.mellevel.host.ApiServer;
import co.mellevel.lib.VpnAgent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.application.AppContext;
import com.lorvevel.turkeyvpn.core.ConnectFailDialog;
import com.lorvevel.turkeyvpn.util.AppSettings;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnMainActivityTest {
    /**
     * Remote config defaults for the next open(). Each test fills in what it needs before opening.
     */
    private final Map<String, Object> remote = new HashMap<>();

    @Before
    public void returningUser() throws Exception {
        ApiServer.start();
        // Each test has a new application; the agent that an earlier one started is let go.
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        VpnAgent.init(RuntimeEnvironment.getApplication());
        // The VIP guide has been seen, so the main screen opens on its own.
        ((AppContext) RuntimeEnvironment.getApplication()).setShowVipGuide(false);
    }

    private VpnMainActivity open() {
        // Defaults are set before the activity is built, because the screen reads them at startup;
        // the upgrade dialog shows there.
        FirebaseRemoteConfig.getInstance().setDefaults(remote);
        return Robolectric.buildActivity(VpnMainActivity.class).setup().get();
    }

    /**
     * Reports a connection up; the full-screen native ad that the launch load made ready opens
     * first, and the user closes it.
     */
    private static void connected(VpnMainActivity main) {
        main.onServerConnected(null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult ad;
        // Drains every activity started for result. Only the full-screen native ad is answered
        // with RESULT_OK, and the looper is idled so the screen carries on after it.
        while ((ad = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (new ComponentName(main, FullNativeAdActivity.class).equals(ad.intent.getComponent())) {
                shadowOf(main).receiveResult(ad.intent, Activity.RESULT_OK, null);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static String state(VpnMainActivity main) {
        return ((TextView) main.findViewById(R.id.state_text)).getText().toString();
    }

    @Test
    public void ratePromptAfterConnectingUnlessDismissed() {
        VpnMainActivity main = open();
        connected(main);
        Fragment rating = main.getSupportFragmentManager().findFragmentByTag("rating");
        assertNotNull(rating);
        // The stars are in and the icon loop runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // handler and loopRunnable are private fields of the rating fragment.
        Handler handler = ReflectionHelpers.getField(rating, "handler");
        Runnable loop = ReflectionHelpers.getField(rating, "loopRunnable");
        assertTrue(handler.hasCallbacks(loop));

        main.findViewById(R.id.btn_rating_close).performClick();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating"));
        // Closing stops the loop.
        assertFalse(handler.hasCallbacks(loop));
        // The dismissal is stored, so the second connection below shows no prompt.
        assertTrue(AppSettings.isRatingDismissed(main));
        connected(main);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating"));
    }

    @Test
    public void failedConnectShowsTheConnectFailDialogThenThePromoCard() {
        remote.put("connect_fail_popup_config", "{\"guide_text\":\"Connection failed\",\"positive_text\":\"Go VIP\",\"negative_text\":\"Retry\"}");
        // With 4, failures 1 to 3 show the fail dialog and the 4th shows the promo card.
        remote.put("home_ad_show_params", "{\"retry_times_to_show\":4}");
        remote.put("promote_config", "{\"btn_action\":\"Try\",\"app_pkg_name\":\"org.example.promoted\",\"app_url\":\"http://127.0.0.1/promoted\"}");
        VpnMainActivity main = open();
        for (int i = 1; i <= 4; i++) {
            main.findViewById(R.id.connect_button).performClick();
            // VpnAgent's final stop while still connecting.
            main.onServerSelected(null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The card takes over once the failures reach retry_times_to_show.
            assertEquals(i < 4, dialog instanceof ConnectFailDialog);
            if (i == 4) {
                assertEquals(main.getString(R.string.dialog_title_promo), title((AlertDialog) dialog));
            }
            dialog.dismiss();
        }
    }

    @Test
    public void stopAfterConnectedShowsNoFailDialog() {
        remote.put("connect_fail_popup_config", "{\"guide_text\":\"Connection failed\",\"positive_text\":\"Go VIP\",\"negative_text\":\"Retry\"}");
        VpnMainActivity main = open();
        // Being connected first makes the stop a disconnect, not a failed connect.
        main.onServerConnected(null);
        main.onServerSelected(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof ConnectFailDialog);
        assertEquals(main.getString(R.string.state_disconnected), state(main));
    }

    private static String title(AlertDialog dialog) {
        // The title view id comes from appcompat's alert dialog layout.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    @Test
    public void upgradeDialogAtStartWhenANewerVersionIsPublished() {
        // A version_code of Integer.MAX_VALUE is above any installed version, so the dialog always
        // shows.
        remote.put("upgrade_config", "{\"title\":\"New version\",\"content\":\"Please update\",\"upgrade_btn\":\"Update\",\"version_code\":2147483647}");
        VpnMainActivity main = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New version", title(dialog));
    }

    @Test
    public void backAsksToRateBeforeExit() {
        VpnMainActivity main = open();
        // Back does not exit at once. It opens a dialog whose positive button exits.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_button_exit), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void loadFailureShowsTheErrorAndExitDialog() {
        VpnMainActivity main = open();
        // A load error shows the oops dialog, whose button closes the app.
        main.onError(2, "VPN_SERVER_INVALID");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.txt_oops), title(dialog));
        assertEquals(main.getString(R.string.btn_close_app), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
