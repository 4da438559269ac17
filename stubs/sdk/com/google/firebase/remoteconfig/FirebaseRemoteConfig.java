package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, which is not served here. Values come from the defaults;
 * fetch reads the published values from the JSON object file named by the system property
 * {@value #FILE_PROPERTY} (no property or no file: nothing is fetched and the task fails), and
 * activateFetched makes the fetched values the active ones. As the SDK does, it keeps the values
 * last activated in the app's storage (the file {@value #ACTIVATED_FILE} in the files directory)
 * and serves them from the next start on, until that start activates others. A value that is a
 * JSON object or array is served as its JSON text.
 */
public class FirebaseRemoteConfig {
    public static final String FILE_PROPERTY = "firebase.remoteconfig.file";
    public static final String ACTIVATED_FILE = "frc_firebase_activate.json";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private final File activatedFile;

    /** Loads the values a previous start activated, if it left any. */
    private FirebaseRemoteConfig(File activatedFile) {
        this.activatedFile = activatedFile;
        try {
            if (activatedFile.isFile()) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(activatedFile.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    active.put(key, json.getString(key));
                }
            }
        } catch (Exception e) {
            // An unreadable file leaves nothing active, as on a first start.
            active.clear();
        }
    }

    /** The app must be initialized first (FirebaseApp.initializeApp), as with the SDK. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            File filesDir = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
            instance = new FirebaseRemoteConfig(new File(filesDir, ACTIVATED_FILE));
        }
        return instance;
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** The cache expiration is not used: every fetch reads the file again. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        String path = System.getProperty(FILE_PROPERTY);
        try {
            if (path == null || !new File(path).isFile()) {
                throw new FileNotFoundException("no published remote config: " + path);
            }
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, String.valueOf(json.get(key)));
            }
            fetched = values;
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Returns false when there was nothing fetched since the last activation. The activated values
     * are also written to the app's storage for the next start.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        try {
            Files.write(activatedFile.toPath(), new JSONObject(active).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Not kept: the values are active for this start only.
        }
        return true;
    }

    /** The active value, else the default, else the empty string. */
    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }
}
