package co.mellevel.lib.ad.config;

import java.util.List;

public class LoadTiming {
    public String name;
    public boolean enabled;
    public int priority;
    public List<PlacementConfig> placementAdModeList;

    /**
     * Prints only the name when placementAdModeList is null.
     */
    @Override
    public String toString() {
        if (placementAdModeList == null) {
            return name;
        }
        return name + " / placementAdModeList " + placementAdModeList.toString();
    }
}
