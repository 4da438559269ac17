package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

/**
 * Stand-in for Google Ad Manager's PublisherAdRequest: a plain AdRequest.
 */
public class PublisherAdRequest extends AdRequest {

    private PublisherAdRequest() {
        super(new ArrayList<String>());
    }

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
