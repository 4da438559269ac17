package co.mellevel.lib.ad.config;

import java.util.List;

public class AdPlacementConfig {
    public String name;
    public String placement;
    public int priority;
    public int showInterval;
    public List<String> beforeShowList;
    public List<String> afterShowList;

    @Override
    public String toString() {
        // Placement comes first. The before and after show lists are appended only when non-null,
        // so an empty list still prints as [].
        String ret = placement + " / " + name;

        if (beforeShowList != null) {
            ret += " beforeShow " + beforeShowList.toString();
        }
        if (afterShowList != null) {
            ret += " afterShow " + afterShowList.toString();
        }
        return ret;
    }
}
