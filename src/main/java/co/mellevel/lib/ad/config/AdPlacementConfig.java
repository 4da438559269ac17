/*
 * Plain holder for one placement's settings: naming, priority, show interval, delay and wait
 * seconds, and the load-timing keys to start on fallback and on each show.
 */
package co.mellevel.lib.ad.config;

import java.util.List;

public class AdPlacementConfig {
    public String name;
    public String placement;
    public int priority;
    public int showInterval;
    public int delaySeconds;
    public int waitSeconds;
    /**
     * Load timings started when nothing could be shown.
     */
    public List<String> fallbackKeys;
    /**
     * Load timings started on every show.
     */
    public List<String> preloadKeys;

    @Override
    public String toString() {
        // Null key lists are left out of the text, so a bare config prints as "placement / name".
        String ret = placement + " / " + name;

        if (fallbackKeys != null) {
            ret += " beforeShow " + fallbackKeys.toString();
        }
        if (preloadKeys != null) {
            ret += " afterShow " + preloadKeys.toString();
        }
        return ret;
    }
}
