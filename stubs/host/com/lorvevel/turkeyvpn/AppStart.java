package com.lorvevel.turkeyvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mellevel.host.ApiServer;
import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start command (README): runs the app in Robolectric as a device would. The manifest's
 * Application starts, the launcher intent opens the splash, the stand-in servers answer on
 * loopback, the main looper is driven in real time, the VPN permission is granted when the app
 * asks for it, services the app starts are created, and each screen reached is saved as a PNG in
 * target/screens/. It prints the screens and the VPN state. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Context app = RuntimeEnvironment.getApplication();
    private int shots;

    /**
     * Publishes the Remote Config values before the application starts, so that its fetch finds
     * them as on a device.
     */
    @BeforeClass
    public static void publishRemoteConfig() {
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, new File("stubs/remote_config.json").getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        ApiServer.start();
        // Where the system would have unpacked the app's native executables (the plugin's).
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launcher);
        save(splash, "splash-policy");
        // First run: the user accepts the policy.
        splash.findViewById(R.id.view).performClick();
        drive(4000);
        save(splash, "splash-ad");
        drive(4000);
        splash.findViewById(R.id.layoutSkipAd).performClick();
        drive(500);
        Activity main = open(shadowOf(splash).getNextStartedActivity());
        Intent guide = shadowOf(main).getNextStartedActivity();
        if (guide != null) {
            // The first launch of a non-VIP user shows the VIP guide; the user closes it.
            Activity guideActivity = open(guide);
            save(guideActivity, "vip-guide");
            guideActivity.onBackPressed();
            drive(500);
        }
        drive(3000);
        save(main, "main");
        System.out.println("VPN state: " + state());

        main.findViewById(R.id.connect_button).performClick();
        for (int i = 0; i < 300 && !VpnAgent.getInstance(app).isVpnRunning(); i++) {
            drive(100);
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // Request code 1 is the main screen's VPN permission request.
            if (request != null && request.requestCode == 1) {
                grant(main, request);
            }
        }
        drive(2000);
        save(main, "main-connected");
        System.out.println("VPN state: " + state());

        main.findViewById(R.id.connect_button).performClick();
        drive(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            save(dialog.getWindow().getDecorView(), "disconnect-dialog");
            dialog.findViewById(R.id.buttonExit).performClick();
        }
        drive(3000);
        save(main, "main-disconnected");
        System.out.println("VPN state: " + state() + ", button: " + ((TextView) main.findViewById(R.id.connect_button)).getText());

        // The server list; a non-VIP user sees the banner under the FREE tab.
        main.findViewById(R.id.servers_button).performClick();
        Activity servers = open(shadowOf(main).getNextStartedActivityForResult().intent);
        drive(3000);
        save(servers, "servers");
    }

    /** Grants the VPN permission the way the user does in the system dialog. */
    private void grant(Activity activity, ShadowActivity.IntentForResult request) {
        System.out.println("Screen: VPN permission request, granted");
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    private String state() {
        return VpnAgent.getInstance(app).isVpnRunning() ? "connected" : "not connected";
    }

    /** Builds, starts and shows the activity an intent names, as the system does. */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(clazz, intent).setup();
        System.out.println("Screen: " + clazz.getSimpleName());
        return controller.get();
    }

    /**
     * Runs the main looper for the given time in steps, letting the app's own threads work in
     * real time, and creates each service the app starts.
     */
    private void drive(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> clazz = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                if (clazz == ACVpnService.class && ACVpnService.getInstance() != null) {
                    ACVpnService.getInstance().onStartCommand(service, 0, 1);
                } else {
                    Robolectric.buildService(clazz, service).create().startCommand(0, 1);
                }
            }
        }
    }

    private void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    /** Draws the view into a bitmap and saves it as target/screens/NN-name.png. */
    private void save(View view, String name) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 320;
        int height = view.getHeight() > 0 ? view.getHeight() : 480;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
