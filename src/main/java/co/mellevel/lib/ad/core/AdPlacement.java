package co.mellevel.lib.ad.core;

import co.mellevel.lib.ad.config.AdItem;

import java.util.ArrayList;
import java.util.List;

/**
 * AdPlacement defines a named group of ads.
 */
public class AdPlacement {

    private String name;
    private int minShowCount;
    /**
     * Starts empty, but setAds may replace it with null, in which case toString prints only the
     * name.
     */
    private List<AdItem> ads = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setMinShowCount(int minShowCount) {
        this.minShowCount = minShowCount;
    }

    public List<AdItem> getAds() {
        return ads;
    }

    /**
     * Keeps the given list itself, so later changes made by the caller show up here.
     */
    public void setAds(List<AdItem> ads) {
        this.ads = ads;
    }

    /**
     * minShowCount holds the placement's enable_after_show_times (AdManager.loadConfig), so the
     * placement is enabled once the show count kept by AdBase reaches it.
     */
    public boolean isShowCountReached() {
        return AdBase.showCount >= minShowCount;
    }

    @Override
    public String toString() {
        String ret = name;
        if (ads != null) {
            ret += " / ads " + ads.toString();
        }
        return ret;
    }
}
