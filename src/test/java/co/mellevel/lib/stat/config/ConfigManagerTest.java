package co.mellevel.lib.stat.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void assetAnswersUntilRemoteConfigPublishesTheKey() throws Exception {
        String key = "platform_ad_config.json";
        InputStream in = context.getAssets().open(key);
        // The \A delimiter makes the whole asset one token.
        JSONObject asset = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();

        // Nothing published: the fetch fails and the shipped asset answers.
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        // Idling lets the failed fetch complete before the values are read.
        ConfigManager.init(context, new HashMap<String, Object>());
        shadowOf(Looper.getMainLooper()).idle();
        // getRemoteJson answers only from fetched values; getJsonObject falls back to the asset.
        assertNull(ConfigManager.getRemoteJson(key));
        assertEquals(asset.toString(), ConfigManager.getJsonObject(key).toString());

        // Published: the fetched value is activated and wins over the asset.
        File published = tmp.newFile("remote_config.json");
        // The remote key is the asset name without ".json".
        Files.write(published.toPath(), "{\"platform_ad_config\": {\"ad_enabled\": false}}".getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, published.getPath());
        ConfigManager.init(context, new HashMap<String, Object>());
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared at once, so later tests start with nothing published.
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        // Compared in compact JSON form, with no spaces.
        assertEquals("{\"ad_enabled\":false}", ConfigManager.getRemoteJson(key).toString());
        assertEquals("{\"ad_enabled\":false}", ConfigManager.getJsonObject(key).toString());
    }
}
