package it.garsatix.radiodeejay.models.remoteConfig;

import com.google.android.gms.ads.AdSize;

import java.io.Serializable;
import java.util.List;

/**
 * A Google (DFP) ad unit from remote config: its id and the sizes it may fill, each written as
 * "WIDTHxHEIGHT" (e.g. "320x50").
 */
public class GoogleMobileAdsItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String adUnit;
    private List<String> availableSizes;

    public String getAdUnit() {
        return adUnit;
    }

    /**
     * The sizes as AdSize, in the order of the config; empty when none is given.
     */
    public AdSize[] getAvailableSizes() {
        if (availableSizes == null) {
            return new AdSize[0];
        }
        AdSize[] sizes = new AdSize[availableSizes.size()];
        for (int i = 0; i < sizes.length; i++) {
            // Splits on x or X, so "320x50" and "320X50" both give 320 and 50; spaces around the
            // numbers are trimmed.
            String[] size = availableSizes.get(i).split("[xX]");
            // A size with no x or with a part that is not a number throws, and no array is
            // returned.
            sizes[i] = new AdSize(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
        }
        return sizes;
    }
}
