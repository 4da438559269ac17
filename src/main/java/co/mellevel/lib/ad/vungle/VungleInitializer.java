/*
 * Keeps one lazily created instance that starts the Vungle SDK with the app id from AdConfigReader
 * and passes each SDK init result to every callback registered before it arrived. Each init call
 * queues its callback first, then calls Vungle.init when initialized is false and an app id is
 * configured. On success or error the queue is drained under its lock and each drained callback
 * hears the outcome once. With no app id, callbacks stay queued until a later init reaches an SDK
 * result.
 */
package co.mellevel.lib.ad.vungle;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.util.AdConfigReader;

import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.List;

public class VungleInitializer {

    /**
     * Callbacks waiting for the next SDK result, guarded by locking on the list itself.
     */
    private final List<InitCallback> callbacks = new ArrayList<>();

    /**
     * volatile is needed by the double-checked locking in ensureInstance so other threads see a
     * fully built instance.
     */
    private volatile static VungleInitializer instance;

    /**
     * init calls the SDK whenever this is false; both SDK callbacks store false.
     */
    private volatile boolean initialized = false;

    private VungleInitializer() {
    }

    public static VungleInitializer getInstance() {
        ensureInstance();
        return instance;
    }

    public static void ensureInstance() {
        if (instance == null) {
            synchronized (VungleInitializer.class) {
                if (instance == null) {
                    instance = new VungleInitializer();
                }
            }
        }
    }

    /**
     * Takes the whole list under the lock and returns null when empty, so callbacks run outside
     * the lock and any added meanwhile wait for the next result.
     */
    private Object[] drainCallbacks() {
        synchronized (callbacks) {
            if (callbacks.size() > 0) {
                Object[] callbackArray = callbacks.toArray();
                callbacks.clear();
                return callbackArray;
            }
            return null;
        }
    }

    private void addCallback(InitCallback callback) {
        if (callback != null) {
            synchronized (callbacks) {
                // Duplicates by equals are dropped, so a callback registered twice before a result
                // hears it once.
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
            }
        }
    }

    public void init(Context context, InitCallback callback) {
        addCallback(callback);

        // Without a configured vungle_app_id nothing is started, though the callback above is
        // still queued.
        if (!initialized) {
            Context appCtx = context.getApplicationContext();
            String vungleAppId = AdConfigReader.getValue(appCtx, "vungle_app_id");
            if (!TextUtils.isEmpty(vungleAppId)) {
                // Consent is set to opted in when none is recorded or the recorded message version
                // equals the fixed string used here.
                if (Vungle.getConsentStatus() == null || TextUtils.equals("6.4.11", Vungle.getConsentMessageVersion())) {
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "6.4.11");
                }
                Vungle.init(vungleAppId, appCtx, new InitCallback() {
                    @Override
                    public void onSuccess() {
                        initialized = false;
                        Object[] callbackArr = drainCallbacks();
                        if (callbackArr != null) {
                            for (Object obj : callbackArr) {
                                ((InitCallback) obj).onSuccess();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable cause) {
                        initialized = false;
                        Object[] callbackArr = drainCallbacks();
                        if (callbackArr != null) {
                            for (Object obj : callbackArr) {
                                ((InitCallback) obj).onError(cause);
                            }
                        }
                    }

                    @Override
                    public void onAutoCacheAdAvailable(String s) {

                    }
                });
            }
        }
    }
}
