package co.mellevel.lib.ad.config;

import java.util.List;

public class PlacementConfig {
    public String placement;
    public List<List<String>> adKeys;

    @Override
    public String toString() {
        // A null adKeys prints only the placement, while an empty list prints as [].
        return adKeys == null ? placement : placement + "/ adKeys " + adKeys.toString();
    }
}
