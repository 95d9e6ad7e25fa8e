package it.garsatix.radiodeejay.models.adv;

import java.io.Serializable;

/**
 * A web interstitial advert: the image to show, where a tap leads, how long it stays and how many
 * times it may be shown. Field names are the keys sent by the ad server.
 */
public class AdvInterstitial implements Serializable {

    /**
     * Fixed, so serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * How many times the interstitial may be shown in this run of the app
     */
    public int exposure_cap;

    /**
     * Seconds the interstitial stays on screen
     */
    public int exposure_time;

    /**
     * The image of the advert
     */
    public String imageURL;

    /**
     * The page opened when the advert is tapped
     */
    public String targetURL;

    /**
     * True when there is nothing to show (no creative, or the exposure cap is used up)
     */
    public boolean isFake;
}
