package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import co.mellevel.host.ApiServer;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.executor.SingleThreadExecutor;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** A plain Application, so that the test makes the start itself after the previous one's values are in place. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetDiagManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sitesAreCheckedWhenThePreviousStartActivatedTheDiagnostics() throws Exception {
        // The agent started below makes its API calls to this local server.
        ApiServer.start();
        // A site on loopback that counts the requests it gets.
        final AtomicInteger checks = new AtomicInteger();
        // Port 0 takes a free port, which is read back into the site URL.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            checks.incrementAndGet();
            // 204 with length -1 sends no body; only the request count matters.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        site.start();
        try {
            // The values the previous start activated, where the Remote Config stand-in keeps them.
            JSONObject diag = new JSONObject()
                    .put("sites", new JSONArray().put("http://127.0.0.1:" + site.getAddress().getPort() + "/"))
                    .put("events", new JSONObject().put("vpn_4_connect_fail", 0));
            // The events entry names the event reported below.
            JSONObject activated = new JSONObject().put("network_diag", diag.toString());
            // Written before ConfigManager.init, so these values count as already activated when
            // the start reads them.
            Files.write(new File(context.getFilesDir(), FirebaseRemoteConfig.ACTIVATED_FILE).toPath(),
                    activated.toString().getBytes(StandardCharsets.UTF_8));

            // This start, as AppContext makes it; nothing is published, so its fetch brings nothing.
            System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
            // The timestamp passed is the time of this start.
            ConfigManager.init(context, new HashMap<String, Object>(), System.currentTimeMillis());
            VpnAgent.init(context);
            // The agent's loading, which ends by starting NetDiagManager, runs on this thread first.
            final CountDownLatch loaded = new CountDownLatch(1);
            // The executor runs one task at a time, so this task runs only after the agent's
            // loading has finished.
            SingleThreadExecutor.getInstance().execute(loaded::countDown);
            assertTrue(loaded.await(30, TimeUnit.SECONDS));

            VpnAgent.getInstance(context).reportEvent("vpn_4_connect_fail", null);
            // A 20 s cap for the site to be checked after the event.
            long end = System.nanoTime() + 20_000_000_000L;
            while (checks.get() == 0 && System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(checks.get() > 0);
            // The pending API proxy is probed as well, but the configured sites stay as they were.
            Object manager = ReflectionHelpers.getStaticField(NetDiagManager.class, "instance");
            assertEquals(1, ((List<?>) ReflectionHelpers.getField(manager, "sites")).size());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            site.stop(0);
        }
    }
}
