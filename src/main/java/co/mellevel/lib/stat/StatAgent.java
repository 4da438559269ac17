/*
 * Sends analytics events to Firebase Analytics while the app is in session; otherwise it holds
 * them on a worker thread and in the stat_cache table until a later resume. onResume and onPause
 * maintain lastSessionTime, which isWithinSession reads: 0 in the foreground, the pause time after
 * leaving, and -1 before any resume. Out of session, recordEvent queues each event in
 * pendingEvents, flushRunnable persists the queue after a quiet spell, and quitRunnable stops the
 * worker. On resume, flushEvents replays the queue and the cached rows. pendingEvents is touched
 * only from runnables posted to that worker, and handler is created and cleared under lock.
 */
package co.mellevel.lib.stat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import co.mellevel.lib.stat.callback.ConfigListener;

public class StatAgent {
    /**
     * This is the worker thread for all cache work. It is null when not running, and startThread
     * creates it again on demand.
     */
    private static StatHandlerThread handler;
    private static volatile ConfigListener listener;
    private static final Object lock = new Object();
    private static List<StatItem> pendingEvents = new ArrayList<>();
    /**
     * Starts at -1, so isWithinSession is false until the first onResume: currentTimeMillis minus
     * -1 is far above 10000.
     */
    private static long lastSessionTime = -1;
    private static boolean inForeground = false;

    /**
     * Creates and starts the worker if none is running; if one exists, cancels its pending quit so
     * the new work keeps it alive. If start fails for lack of memory, handler goes back to null,
     * and both callers return early on that null.
     */
    private static void startThread() {
        synchronized (lock) {
            if (handler == null) {
                handler = new StatHandlerThread("StatAgent");
                try {
                    handler.start();
                } catch (OutOfMemoryError e) {
                    Crashlytics.logException(e);
                    handler = null;
                }
            } else {
                handler.removeCallbacks(quitRunnable);
            }
        }
    }

    // True while in foreground (time reset to 0) or within 10 seconds of leaving it.
    private static synchronized boolean isWithinSession() {
        return lastSessionTime == 0 || System.currentTimeMillis() - lastSessionTime < 10000;
    }

    @SuppressWarnings("unused")
    public static void init(Context context) {
        // Reads the product type and opens the event database, so later calls that pass no
        // context, such as getInstance(null) in flushRunnable, find it already built.
        ProductTypeManager.init(context);
        StatRoomDatabase.buildDatabase(context);
    }

    @SuppressWarnings("unused")
    public static void onPause(Context context) {
        // Only a pause within 10 seconds of being in session stamps the time. When already out of
        // session, for example still -1 before any resume, the old value stays.
        if (isWithinSession()) {
            lastSessionTime = System.currentTimeMillis();
        }
        inForeground = false;
    }

    @SuppressWarnings("unused")
    public static void onResume(Context context) {
        // A new session always starts here, before the flush, which stops once out of session.
        // Cached events are flushed only when at least 2 seconds passed since leaving; a quick
        // pause and resume skips it. Example: paused at t=0, resumed at t=3000 flushes; resumed at
        // t=1500 does not.
        long leftAt = lastSessionTime;
        lastSessionTime = 0;
        if (System.currentTimeMillis() - leftAt > 2000) {
            flushEvents(context);
        }
        inForeground = true;
    }

    /**
     * Persists queued events. It runs 4 seconds after the latest recordEvent, writes pendingEvents
     * to stat_cache in one insert, then schedules the worker to quit 10 seconds later unless new
     * work cancels that. It passes a null context, so it only finds a database that init or
     * recordEvent has already built.
     */
    private static final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            if (handler == null) {
                return;
            }
            handler.removeCallbacks(quitRunnable);
            StatRoomDatabase db = StatRoomDatabase.getInstance(null);
            if (!pendingEvents.isEmpty() && db != null) {
                try {
                    StatItem[] items = new StatItem[pendingEvents.size()];
                    items = pendingEvents.toArray(items);
                    db.statEventDao().insert(items);
                } catch (Throwable e) {
                }
                // The queue is cleared even when the insert throws, so events from a failed write
                // are dropped rather than written again.
                pendingEvents.clear();
            }
            if (handler != null) {
                handler.postDelayed(quitRunnable, 10000);
            }
        }
    };

    /**
     * Runs on the worker thread: replays queued and cached events through StatItem.logEvent and
     * removes cached rows that were handled, then quits the thread at the end.
     */
    private static void flushEvents(final Context context) {
        startThread();
        if (handler == null) {
            return;
        }
        // A pending persist is cancelled because the replay below logs the queued events directly
        // instead of caching them.
        handler.removeCallbacks(flushRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (handler == null) {
                    return;
                }
                handler.removeCallbacks(quitRunnable);
                for (StatItem event : pendingEvents) {
                    event.logEvent(context);
                }
                pendingEvents.clear();
                StatRoomDatabase db = StatRoomDatabase.getInstance(context);
                if (db != null) {
                    // Cached events are read in batches; the batch size is halved on OutOfMemoryError.
                    List<StatItem> allEvents = null;
                    int fetchCount = 500;
                    // Halving from 500 gives attempts of 500, 250, 125, 62, 31 and 15. An
                    // OutOfMemoryError at 15 drops fetchCount to 7, which ends the loop with
                    // allEvents still null.
                    while (fetchCount > 10) {
                        try {
                            allEvents = db.statEventDao().getBatch(fetchCount);
                            break;
                        } catch (OutOfMemoryError e) {
                            fetchCount = fetchCount / 2;
                        } catch (Exception e) {
                            allEvents = null;
                            break;
                        }
                    }
                    // Each pass logs and then deletes one batch. getBatch needs no offset because
                    // the handled rows are gone before the next read.
                    while (allEvents != null && !allEvents.isEmpty()) {
                        List<StatItem> deletedEvents = new ArrayList<>();
                        boolean shouldStop = false;
                        for (StatItem cachedEvent : allEvents) {
                            // Checked per event, so leaving the session more than 10 seconds ago
                            // halts the replay. Rows logged so far are still deleted below, and
                            // the rest stay cached.
                            if (!isWithinSession()) {
                                allEvents = null;
                                shouldStop = true;
                                break;
                            }
                            cachedEvent.logEvent(context);
                            deletedEvents.add(cachedEvent);
                        }
                        if (!deletedEvents.isEmpty()) {
                            StatItem[] array = new StatItem[deletedEvents.size()];
                            array = deletedEvents.toArray(array);
                            try {
                                db.statEventDao().delete(array);
                            } catch (Exception e) {
                                allEvents = null;
                                shouldStop = true;
                            }
                        }
                        if (shouldStop) {
                            break;
                        }
                        // A batch shorter than fetchCount means the table is drained, so only a
                        // full batch triggers another read. For example, a batch of 500 followed
                        // by one of 120 ends after the second.
                        if (allEvents != null && !allEvents.isEmpty() && allEvents.size() == fetchCount) {
                            while (fetchCount > 10) {
                                try {
                                    allEvents = db.statEventDao().getBatch(fetchCount);
                                    break;
                                } catch (OutOfMemoryError e) {
                                    fetchCount = fetchCount / 2;
                                } catch (Exception e) {
                                    allEvents = null;
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
                // Stops the worker right away instead of after the 10-second delay, and quit also
                // drops every runnable still queued on it.
                quitRunnable.run();
            }
        });
    }

    @SuppressLint("MissingPermission")
    public static void logEvent(Context context, String event) {
        // In session the event goes straight to Firebase; otherwise it is stored for replay by a
        // later resume that flushes. The listener is told of the event in both cases.
        if (isWithinSession()) {
            FirebaseApp.initializeApp(context.getApplicationContext());
            FirebaseAnalytics.getInstance(context).logEvent(event, null);
            notifyEvent(event, null);
        } else {
            StatItem item = new StatItem();
            item.eventId = event;
            recordEvent(context, item);
        }
        if (listener != null) {
            listener.onLoaded(context.getApplicationContext(), event);
        }
    }

    @SuppressLint("MissingPermission")
    public static void logEventWithParam(Context context, String event, String param) {
        if (isWithinSession()) {
            Map<String, String> params = new HashMap<>();
            // The single value travels under the fixed key params, both in the Bundle sent now and
            // in the map stored for later.
            params.put("params", param);
            FirebaseApp.initializeApp(context.getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("params", param);
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
            notifyEvent(event, null);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("params", param);
            StatItem item = new StatItem();
            item.eventId = event;
            item.setParams(params);
            recordEvent(context, item);
        }
        if (listener != null) {
            listener.onLoaded(context.getApplicationContext(), event);
        }
    }

    @SuppressLint("MissingPermission")
    public static void logEventWithParams(Context context, String event, Map<String, String> params) {
        if (isWithinSession()) {
            FirebaseApp.initializeApp(context.getApplicationContext());
            Bundle bundle = new Bundle();
            // Each map entry becomes one string parameter of the event bundle.
            for (Map.Entry<String, String> param : params.entrySet()) {
                bundle.putString(param.getKey(), param.getValue());
            }
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
            notifyEvent(event, params);
        } else {
            StatItem item = new StatItem();
            item.eventId = event;
            item.setParams(params);
            recordEvent(context, item);
        }
        if (listener != null) {
            listener.onLoaded(context.getApplicationContext(), event);
        }
    }

    public static void setListener(ConfigListener l) {
        listener = l;
    }

    private static void notifyEvent(String event, Map<String, String> params) {

    }

    /**
     * Posting the add and then pushing flushRunnable 4 seconds out batches the writes. For
     * example, events at t=0 and t=3000 are persisted together at t=7000.
     */
    private static void recordEvent(Context context, final StatItem event) {
        StatRoomDatabase.buildDatabase(context);
        startThread();
        if (handler == null) {
            return;
        }
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Running out of memory while growing the queue discards every queued
                        // event instead of failing the worker.
                        pendingEvents.add(event);
                    } catch (OutOfMemoryError e) {
                        pendingEvents.clear();
                    }
                }
            });
            handler.removeCallbacks(flushRunnable);
            handler.postDelayed(flushRunnable, 4000);
        }catch (NullPointerException e){
            
        }
    }

    /**
     * Stops the worker and clears handler under the same lock startThread takes, so the next
     * caller starts a fresh thread.
     */
    private static final Runnable quitRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (handler != null) {
                    handler.quit();
                    handler = null;
                }
            }
        }
    };
}
