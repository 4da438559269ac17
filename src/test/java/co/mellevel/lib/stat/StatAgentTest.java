package co.mellevel.lib.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatAgentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Reads the cached copy of the event off the main thread, as Room requires; null if none. */
    private StatItem cached(final String eventId) throws Exception {
        // A new thread for each read; Room refuses queries on the main thread.
        return Executors.newSingleThreadExecutor().submit(new Callable<StatItem>() {
            @Override
            public StatItem call() {
                // Only the first 500 cached events are searched.
                for (StatItem item : StatRoomDatabase.getInstance(context).statEventDao().getBatch(500)) {
                    if (eventId.equals(item.eventId)) {
                        return item;
                    }
                }
                return null;
            }
        }).get();
    }

    /**
     * Sent analytics events are seen as log lines under the FirebaseAnalytics tag.
     */
    private static boolean sent(String line) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.equals(line)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventOutsideSessionIsCachedThenReplayedWhenSessionStarts() throws Exception {
        // Out of session, as at process start, whatever tests ran before.
        ReflectionHelpers.setStaticField(StatAgent.class, "lastSessionTime", -1L);

        // Outside a session the event is queued for the cache rather than sent.
        StatAgent.logEventWithParam(context, "promote_card_click", "retry");
        // Queued events are written 4 s after the last one.
        SystemClock.sleep(4000);
        // Gives the cache write up to 5 s after the 4 s delay has passed.
        long end = System.nanoTime() + 5_000_000_000L;
        StatItem item = cached("promote_card_click");
        while (item == null && System.nanoTime() < end) {
            Thread.sleep(50);
            item = cached("promote_card_click");
        }
        assertNotNull(item);
        assertEquals("{\"params\":\"retry\"}", item.eventValue);
        // The event is cached but not sent.
        assertFalse(sent("event promote_card_click params=retry"));

        // Starting a session replays the cached event, sends it and removes it from the cache.
        StatAgent.onResume(context);
        end = System.nanoTime() + 5_000_000_000L;
        // Waits until the event is both sent and gone from the cache.
        while (!(sent("event promote_card_click params=retry") && cached("promote_card_click") == null) && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        assertTrue(sent("event promote_card_click params=retry"));
        assertNull(cached("promote_card_click"));
    }
}
