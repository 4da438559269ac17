/*
 * Declares ad acceptance by index, placement blocking, release and a placement-id getter.
 */
package co.mellevel.lib.ad;

import co.mellevel.lib.ad.core.AdBase;

public interface AdFilter {
    boolean accepts(AdBase ad, int index);

    boolean isBlocked(String placement);

    void release();

    String getPlacementId();
}
