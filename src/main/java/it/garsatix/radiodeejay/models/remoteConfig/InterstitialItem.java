package it.garsatix.radiodeejay.models.remoteConfig;

import java.io.Serializable;

/**
 * The interstitial ad unit from remote config: a Google ad, or else the url of a web
 * interstitial.
 */
public class InterstitialItem implements Serializable {

    /**
     * Fixed id, so serialized copies survive compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Google ad unit; null when the interstitial is not a Google ad
     */
    public GoogleMobileAdsItem googleMobileAds;

    /**
     * Where the web interstitial is read from
     */
    public String url;
}
