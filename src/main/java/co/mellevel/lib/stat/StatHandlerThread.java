/*
 * Wraps a HandlerThread with a Handler on its own looper, which post, postDelayed or
 * removeCallbacks creates on first use.
 */
package co.mellevel.lib.stat;

import android.os.Handler;
import android.os.HandlerThread;

public class StatHandlerThread extends HandlerThread {
    private volatile Handler handler;

    StatHandlerThread(String name) {
        super(name);
    }

    void post(Runnable r) {
        ensureHandler();
        handler.post(r);
    }

    void removeCallbacks(Runnable r) {
        ensureHandler();
        handler.removeCallbacks(r);
    }

    @Override
    public boolean quit() {
        // Removes every queued and delayed runnable before stopping the looper.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        return super.quit();
    }

    void postDelayed(Runnable r, long delayMillis) {
        ensureHandler();
        handler.postDelayed(r, delayMillis);
    }

    /**
     * getLooper waits until the started thread has its looper. The volatile field and the second
     * check inside the lock ensure only one Handler is made.
     */
    private void ensureHandler() {
        if (handler == null) {
            synchronized (this) {
                if (handler == null) {
                    handler = new Handler(getLooper());
                }
            }
        }
    }
}
