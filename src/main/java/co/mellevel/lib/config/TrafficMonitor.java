/*
 * Keeps the latest cumulative receive and transmit byte counts and pushes them, with the change
 * since the previous update, to registered listeners. totals holds rx, tx, diffRx, diffTx. Each
 * difference is clamped at 0, so rx going from 1000 to 1500 gives 500 and a drop to 200 gives 0.
 */
package co.mellevel.lib.config;

import java.util.Vector;

public class TrafficMonitor {
    private static Vector<TrafficListener> listeners = new Vector<>();

    private static long[] totals = new long[]{0, 0, 0, 0};

    /**
     * A new listener first receives the current values, then is added. Duplicates are ignored.
     */
    public synchronized static void addListener(TrafficListener listener) {
        if (!listeners.contains(listener)) {
            listener.onTrafficUpdated(totals[0], totals[1], totals[2], totals[3]);
            listeners.add(listener);
        }
    }

    public synchronized static void removeListener(TrafficListener listener) {
        listeners.remove(listener);
    }

    public synchronized static void updateTraffic(long totalRx, long totalTx) {
        long lastRx = totals[0];
        long lastTx = totals[1];

        totals[2] = Math.max(0, totalRx - lastRx);
        totals[3] = Math.max(0, totalTx - lastTx);
        totals = new long[]{totalRx, totalTx, totals[2], totals[3]};

        for (TrafficListener listener: listeners) {
            listener.onTrafficUpdated(totalRx, totalTx, totals[2], totals[3]);
        }
    }

    public interface TrafficListener {
        void onTrafficUpdated(long totalRx, long totalTx, long diffRx, long diffTx);
    }
}
