package co.mellevel.lib.ad.config;

import java.util.List;

public class LoadTiming {
    public String name;
    public boolean enabled;
    public int priority;
    /**
     * Seconds between two waves of ad ids.
     */
    public int interval;
    /**
     * When false, an ad waits for none of the ads listed before it in its placement.
     */
    public boolean sequential;
    public List<PlacementConfig> placements;

    /**
     * Prints only the name when placements is null.
     */
    @Override
    public String toString() {
        if (placements == null) {
            return name;
        }
        return name + " / placements " + placements.toString();
    }
}
