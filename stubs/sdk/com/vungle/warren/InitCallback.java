package com.vungle.warren;

/**
 * Stand-in for Vungle's InitCallback (Vungle is not served).
 */
public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
