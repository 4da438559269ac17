package co.mellevel.lib.ad.config;

import java.util.List;

public class PlacementConfig {
    public String name;
    public List<List<String>> placementAdIdList;

    @Override
    public String toString() {
        // A null placementAdIdList prints only the name, while an empty list prints as [].
        return placementAdIdList == null ? name : name + "/ placementAdIdList " + placementAdIdList.toString();
    }
}
