/*
 * Interstitial options for the Google ads SDK, adding a list of test device ids to the base
 * InterAdOptions. The built options hold the builder's list, and GADInterAdUnit adds those ids to
 * its ad request.
 */
package com.sollalor.mediation.network.admob;

import com.sollalor.mediation.interstitial.InterAdOptions;

import java.util.ArrayList;
import java.util.List;

public class GADInterAdOptions extends InterAdOptions {
    private String device;
    private List<String> deviceList;

    public GADInterAdOptions(final Builder builder) {
        super(builder);
        this.deviceList = builder.deviceList;
    }

    public List<String> getDeviceList() {
        return deviceList;
    }

    public static class Builder extends InterAdOptions.Builder<GADInterAdOptions, Builder> {
        private List<String> deviceList = new ArrayList<>();

        /**
         * Replaces the list with the caller's own, so later setDeviceTest calls add into the
         * caller's list.
         */
        public Builder setDevicesTest(List<String> deviceList) {
            this.deviceList = deviceList;
            return this;
        }

        public Builder setDeviceTest(String device) {
            deviceList.add(device);
            return this;
        }

        @Override
        public GADInterAdOptions build() {
            return new GADInterAdOptions(this);
        }

    }
}
