package it.garsatix.radiodeejay.models.remoteConfig;

import java.io.Serializable;

/**
 * The rectangle ad unit from remote config.
 */
public class RectangleItem implements Serializable {

    /**
     * Fixed id, so serialized copies survive compatible changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Google ad unit; null when the rectangle is not a Google ad
     */
    public GoogleMobileAdsItem googleMobileAds;
}
