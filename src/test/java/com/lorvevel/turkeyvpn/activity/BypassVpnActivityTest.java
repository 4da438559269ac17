package com.lorvevel.turkeyvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import co.mellevel.lib.config.VpnPrefs;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.core.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BypassVpnActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers a fake launcher entry with the shadow package manager, so queries for
     * MAIN/LAUNCHER intents return it.
     */
    private void addLauncherApp(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Test
    public void listsLauncherAppsAndSavesTheCheckedOnes() throws Exception {
        addLauncherApp("org.example.browser", "Browser");
        addLauncherApp("org.example.mail", "Mail");
        BypassVpnActivity activity = Robolectric.buildActivity(BypassVpnActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.app_list);
        // The adapter is set only once the apps are loaded. waitFor drives the main looper until
        // then.
        ServersActivityTest.waitFor("the app list", () -> list.getAdapter() != null);

        // The app's own launcher entry is left out.
        assertEquals(2, list.getAdapter().getCount());
        // Browser comes before Mail, so Mail is row 1.
        AppInfo mail = (AppInfo) list.getAdapter().getItem(1);
        assertEquals("Mail", mail.getLabel());
        // Clicking the row view checks Mail only.
        list.getAdapter().getView(1, null, list).performClick();

        // Back saves the checked packages and finishes with RESULT_OK.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Only the clicked app is stored.
        assertEquals(1, VpnPrefs.getBypassVpnPackages(context).size());
        assertTrue(VpnPrefs.getBypassVpnPackages(context).contains("org.example.mail"));
    }
}
