/*
 * Pairs an ad with its display mode: index 0 maps to HIGH, 1 to CAROUSEL, and any other value,
 * negatives included, to LOW.
 */
package co.mellevel.lib.ad.config;

import co.mellevel.lib.ad.core.AdBase;

public class AdItem {
    public AdBase ad;
    public AdMode adMode;

    public AdItem(AdBase ad, int adModeIndex) {
        this.ad = ad;
        if (adModeIndex == 0) {
            this.adMode = AdMode.HIGH;
        } else if (adModeIndex == 1) {
            this.adMode = AdMode.CAROUSEL;
        } else {
            this.adMode = AdMode.LOW;
        }
    }

    @Override
    public String toString() {
        return "ad " + ad + " / adMode " + adMode;
    }
}
