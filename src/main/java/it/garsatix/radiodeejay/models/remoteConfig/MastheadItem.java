package it.garsatix.radiodeejay.models.remoteConfig;

import java.io.Serializable;

/**
 * The masthead ad unit from remote config.
 */
public class MastheadItem implements Serializable {

    /**
     * Fixed id, so serialized copies survive compatible changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Google ad unit; null when the masthead is not a Google ad
     */
    public GoogleMobileAdsItem googleMobileAds;
}
