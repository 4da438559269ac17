/*
 * Native options for the Google ads SDK, adding test device ids and a template layout resource to
 * the base options. GANAdUnit uses the layout only when it is non-zero, so leaving it unset keeps
 * the unit's default template.
 */
package com.sollalor.mediation.network.admob;

import com.sollalor.mediation.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;

public class GANAdOptions extends NativeAdOptions {
    private String device;
    private List<String> deviceList;
    private int templateLayout;

    public GANAdOptions(final Builder builder) {
        super(builder);
        this.templateLayout = builder.getTemplateLayout();
        this.deviceList = builder.deviceList;
    }

    public List<String> getDeviceList() {
        return deviceList;
    }

    public int getTemplateLayout() {
        return this.templateLayout;
    }

    public static class Builder extends NativeAdOptions.Builder<GANAdOptions, Builder> {
        private List<String> deviceList = new ArrayList<>();
        private int templateLayout;

        /**
         * Replaces the list with the caller's own; later setDeviceTest calls add into that list,
         * and the built options hold it directly.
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
        public GANAdOptions build() {
            return new GANAdOptions(this);
        }

        public int getTemplateLayout() {
            return this.templateLayout;
        }

        public Builder setTemplateLayout(int templateLayout) {
            this.templateLayout = templateLayout;
            return this;
        }
    }
}
