package com.facebook.ads;

/**
 * Stand-in for Audience Network's Ad (its ads come only from the ad service).
 */
public interface Ad {
    void destroy();
}
