package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AdMob's ad request (an ad service, not rebuilt). */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        private final List<String> m_TestDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            m_TestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
