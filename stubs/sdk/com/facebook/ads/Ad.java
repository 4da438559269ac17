package com.facebook.ads;

/**
 * Stand-in for Audience Network's Ad (its ads come only from the ad service): an ad with a
 * placement id.
 */
public interface Ad {
    String getPlacementId();

    void destroy();
}
