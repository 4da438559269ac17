package co.mellevel.lib.stat.callback;

import android.content.Context;

/**
 * listener for Config loaded
 */
public interface ConfigListener {
    /**
     * Receives the context and the key that finished loading.
     */
    void onLoaded(Context context, String key);
}
