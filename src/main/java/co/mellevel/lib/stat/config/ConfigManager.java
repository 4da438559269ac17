/*
 * Resolves configuration values by key, first from Firebase Remote Config and then from a bundled
 * asset named after the key with ".json" appended, remembering parsed asset content in a static
 * JSONObject cache. init must run first: it stores the application context used for asset reads,
 * sets the remote defaults and starts a fetch whose callback activates the new values and logs
 * timing events. Keys are normalized in two directions: remote and cache lookups drop everything
 * from ".json" on, while asset reads add ".json" when it is absent. The remote-first lookups then
 * hand off to the cache-then-asset loaders when hasLocal is true.
 */
package co.mellevel.lib.stat.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.Logger;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase 管理类
 */
public class ConfigManager {
    private static final String TAG = "stat_FirebaseConfigManager";
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Shared store for asset-backed values, keyed by the key without its ".json" suffix.
     * loadString stores strings, with arrays and objects kept as compact JSON text, while
     * fetchJsonObject stores JSONObject values. An entry written by loadString is therefore not a
     * JSONObject hit for getCachedJsonObject, so fetchJsonObject re-reads the asset and replaces
     * it.
     */
    private static JSONObject cache = new JSONObject();

    /**
     * Gives whole seconds since start, truncated, so 12.7 s gives "12"; anything over 30 s is
     * reported as "-1".
     */
    private static String elapsedSeconds(long start) {
        long current = System.currentTimeMillis();
        long cost = (current - start)/1000L;
        return cost <= 30L ? String.valueOf(cost) : "-1";
    }

    /**
     * Returns null only when the key is absent; a JSONObject entry comes back as its JSON text
     * through optString.
     */
    private static String getCachedString(String key) {
        return cache.has(key) ? cache.optString(key) : null;
    }

    /**
     * Looks up the key without its ".json" suffix, so "ads.json" and "ads" read the same
     * parameter. Any exception, such as Firebase not being initialized, becomes null.
     */
    public static String getRemoteString(String key) {
        try {
            return FirebaseRemoteConfig.getInstance().getString(stripJsonSuffix(key));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the remote value is empty or is not a JSON object; parse failures are only
     * printed.
     */
    public static JSONObject getRemoteJson(String key) {
        try {
            String data = FirebaseRemoteConfig.getInstance().getString(stripJsonSuffix(key));
            if(!TextUtils.isEmpty(data)) {
                return new JSONObject(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Relies on the appContext set by init; before init the asset read fails inside
     * readAssetString and yields null.
     */
    private static String readLocalString(String key) {
        return readAssetString(appContext, key);
    }

    /**
     * Checks the cache first, then the bundled asset; remote config is not consulted here. Asset
     * text that looks like an array or object is parsed and re-serialized before caching, so "[1,
     * 2]" is cached as "[1,2]" while this first call still returns the raw "[1, 2]". Text that
     * fails to parse is logged, not cached, and still returned.
     */
    public static String loadString(String key) {
        String data = null;
        try {
            data = getCachedString(stripJsonSuffix(key));
            if(!TextUtils.isEmpty(data)) {
                return data;
            }

            data = readLocalString(key);
            if(!TextUtils.isEmpty(data)) {
                try {
                    if(data.startsWith("[") && data.endsWith("]")) {
                        cache.put(stripJsonSuffix(key), new JSONArray(data).toString());
                    } else if(data.startsWith("{") && data.endsWith("}")) {
                        cache.put(stripJsonSuffix(key), new JSONObject(data).toString());
                    } else {
                        cache.put(stripJsonSuffix(key), data);
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return data;
    }

    /**
     * Parses the asset and caches the JSONObject itself. A missing or empty asset gives null. An
     * asset that is not a JSON object throws, is logged, and also gives null with nothing cached.
     */
    public static JSONObject fetchJsonObject(String key) {
        JSONObject object = null;

        try {
            object = getCachedJsonObject(stripJsonSuffix(key));
            if(object != null) {
                return object;
            }

            String data = readLocalString(key);

            if(TextUtils.isEmpty(data)) {
                return null;
            }

            object = new JSONObject(data);
            cache.put(stripJsonSuffix(key), object);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return object;
    }

    public static String getString(String key) {
        return getString(key, true);
    }

    public static JSONObject getJsonObject(String key) {
        return loadJsonObject(key, true);
    }

    /**
     * Cuts at the first ".json" anywhere in the key, so "a.json.bak" and "a.jsonp" both become
     * "a"; a null key throws.
     */
    private static String stripJsonSuffix(String key) {
        int jsonSuffixIndex = key.indexOf(".json");
        return jsonSuffixIndex != -1 ? key.substring(0, jsonSuffixIndex) : key;
    }

    /**
     * Must run before the other lookups: it sets appContext for asset reads and initializes
     * Firebase before the first getInstance call.
     */
    public static void init(Context context, Map<String, Object> defaults, long appStartTimestamp) {
        appContext = context.getApplicationContext();
        FirebaseApp.initializeApp(appContext);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        //if remote config fetch failed, use the default data
        remoteConfig.setDefaults(defaults);

        StatAgent.logEvent(appContext, "conf_remoteconfig_start");
        long remoteStartTimestamp = System.currentTimeMillis();
        // True when init runs within 5 s of appStartTimestamp. The two-argument init passes -1, so
        // the difference is the whole epoch time and this is false.
        boolean isFirstCall = (System.currentTimeMillis() - appStartTimestamp) < 5000;

        // 60 * 120 = 7200 seconds, so a value fetched within the last two hours is served from the
        // Firebase cache instead of the network. Fetched values stay invisible to getString until
        // activateFetched runs in the callback.
        Task<Void> task = remoteConfig.fetch(60 * 120);
        //remote config fetch callback
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Both the success and the failure event carry the elapsed seconds and the
                // first-call flag.
                Map<String, String> params = new HashMap<>();
                params.put("cost_time", elapsedSeconds(remoteStartTimestamp));
                params.put("fist_time", String.valueOf(isFirstCall));
                if (task.isSuccessful()) {
                    StatAgent.logEventWithParams(appContext, "conf_remoteconfig_success", params);
                    //active the last loaded data
                    FirebaseRemoteConfig.getInstance().activateFetched();
                } else {
                    StatAgent.logEventWithParams(appContext, "conf_remoteconfig_fail", params);
                }
            }
        });
    }

    /**
     * Remote text wins when it parses as a JSON object. Empty or unparsable remote text falls back
     * to fetchJsonObject, but only when hasLocal is true.
     */
    public static JSONObject loadJsonObject(String key, boolean hasLocal) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String json = ConfigManager.getRemoteString(key);
        JSONObject object = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                object = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (object != null) {
            return object;
        }
        return hasLocal ? fetchJsonObject(key) : null;
    }

    private static JSONObject getCachedJsonObject(String key) {
        return cache.has(key) ? cache.optJSONObject(key) : null;
    }

    public static void init(Context context, Map<String, Object> defaults) {
        init(context, defaults, -1);
    }

    /**
     * Uses the appContext stored by init.
     */
    public static String getString(String key, boolean hasLocal) {
        return getString(appContext, key, hasLocal);
    }

    /**
     * Any non-empty remote value, including one that comes from the init defaults, wins over the
     * asset; the local lookup runs only when hasLocal is true.
     */
    public static String getString(Context context, String key, boolean hasLocal) {
        String json = ConfigManager.getRemoteString(key);
        if (!TextUtils.isEmpty(json)) {
            return json;
        }
        return hasLocal ? loadString(key) : null;
    }

    /**
     * Adds ".json" unless it is already present anywhere, so "ads" becomes "ads.json".
     */
    private static String withJsonSuffix(String key) {
        return key.contains(".json") ? key :  (key + ".json");
    }

    /**
     * Any failure, including a missing asset or a null context, is logged at debug level and
     * returns null.
     */
    private static String readAssetString(Context context, String key) {
        try {
            InputStream is = context.getAssets().open(withJsonSuffix(key));
            return readStream(is);
        } catch (Throwable e) {
            Logger.debug(TAG, "getJsonFromAssets:" + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes as UTF-8 in 8192-char chunks until read reports end of stream, and an EOFException
     * keeps the text read so far. The finally block closes the reader, which also closes the asset
     * stream.
     */
    private static String readStream(InputStream is) throws IOException {

        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder sb = new StringBuilder();
        try {
            char[] buf = new char[1024 * 8];
            int count;
            while ((count = reader.read(buf, 0, buf.length)) > 0) {
                sb.append(buf, 0, count);
            }
        } catch (EOFException e) {
            e.printStackTrace();
        } finally {
            reader.close();
        }
        return sb.toString();
    }
}
