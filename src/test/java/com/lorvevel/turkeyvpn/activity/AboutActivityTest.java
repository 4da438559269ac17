package com.lorvevel.turkeyvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import co.mellevel.lib.config.VpnConfigUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lorvevel.turkeyvpn.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** Publishes upgrade_config with the given version code and fetches it as the app does. */
    private static void publishUpgrade(int versionCode) throws Exception {
        // The remote config reads the file that FILE_PROPERTY names, so each call replaces what
        // the next fetch returns.
        File file = File.createTempFile("remote", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), ("{\"upgrade_config\": {\"version_code\": " + versionCode + "}}")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
        // An expiration of 0 makes the fetch read the file again rather than reuse an earlier
        // result. Activating makes the values visible to the app.
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    @Test
    public void newerVersionOpensTheStore() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        // One above the installed version code counts as newer.
        publishUpgrade(installed + 1);
        activity.findViewById(R.id.check_update_btn).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link uses the market scheme with the app's package id.
        assertEquals("market://details?id=com.lorvevel.turkeyvpn", store.getDataString());
    }

    @Test
    public void currentVersionShowsTheLatestVersionToasts() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        // An equal version code is not newer, so no activity starts and the latest-version toast
        // shows.
        publishUpgrade(installed);
        activity.findViewById(R.id.check_update_btn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.check_update_latest_version), ShadowToast.getTextOfLatestToast());
        // The follow-up toast shows within 4 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(activity.getString(R.string.check_update_after_5_min), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyButtonOpensThePolicyPageOnItsAsset() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.privacy_policy_btn).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());

        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.privacy_policy_view);
        // The page loads the bundled asset rather than a remote URL. The asset is also read to
        // check that it holds the policy.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(VpnConfigUtils.readAssetText(page, "privacy_policy.html").contains("<h1>Privacy Policy</h1>"));
    }
}
