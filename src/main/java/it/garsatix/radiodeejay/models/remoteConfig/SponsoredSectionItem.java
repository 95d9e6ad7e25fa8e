package it.garsatix.radiodeejay.models.remoteConfig;

import java.io.Serializable;

/**
 * Images of the sponsored section from remote config.
 */
public class SponsoredSectionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Private with getters only: the rest of the app can read these values but not set them.
     */
    private String headerImageUrl;
    private String linkIconUrl;

    /**
     * The header image of a sponsored post
     */
    public String getHeaderImageUrl() {
        return headerImageUrl;
    }

    /**
     * The icon put next to the links of a sponsored post
     */
    public String getLinkIconUrl() {
        return linkIconUrl;
    }
}
