package co.mellevel.lib.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProxyPoolTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void manifestProxyThatRemoteConfigListsAgainStaysInThePool() throws Exception {
        // The manifest gives http://127.0.0.1:18080/; remote config lists it and one more.
        FirebaseApp.initializeApp(context);
        JSONObject config = new JSONObject().put("server",
                new JSONArray().put("http://127.0.0.1:18080/").put("http://localhost:18080/"));
        FirebaseRemoteConfig.getInstance().setDefaults(
                Collections.<String, Object>singletonMap("proxy_server_config", config.toString()));
        // init reads the manifest proxy, and loadConfig adds the remote list on top of it.
        ProxyPool.init(context);
        ProxyPool.loadConfig(context);

        Set<String> proxies = new HashSet<>();
        // Four rounds over a two-entry pool reach each entry at least twice. Set equality means
        // both appear and no third does.
        for (int i = 0; i < 4; i++) {
            proxies.add(ProxyPool.nextProxy());
            ProxyPool.advanceServer();
        }
        assertEquals(new HashSet<>(Arrays.asList("http://127.0.0.1:18080/", "http://localhost:18080/")), proxies);
    }
}
