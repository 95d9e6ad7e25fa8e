/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.ImaSdkSettings of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Settings of the SDK.
 */
public class ImaSdkSettings {

    private String mLanguage = "en";

    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Language of the ad UI, e.g. "it".
     */
    public void setLanguage(String language) {
        mLanguage = language;
    }
}
