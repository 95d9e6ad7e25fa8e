/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.ui.NativeAdModel, an internal class of the old Google
 * IMA SDK (3.x before 3.19) that the app's AdUiController uses; no registry serves that SDK
 * (Maven Central has only 3.22.0 and later, whose internals differ). Only what AdUiController calls.
 */
package com.google.ads.interactivemedia.v3.impl.ui;

import com.google.ads.interactivemedia.v3.api.Ad;

/**
 * What a native ad UI shows for an ad.
 */
public class NativeAdModel {

    private final Ad ad;

    private NativeAdModel(Ad ad) {
        this.ad = ad;
    }

    public static NativeAdModel fromAd(Ad ad) {
        return new NativeAdModel(ad);
    }
}
