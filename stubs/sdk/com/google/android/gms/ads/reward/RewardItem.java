package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' RewardItem: the reward handed to onRewarded.
 */
public interface RewardItem {
}
