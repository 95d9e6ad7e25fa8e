/*
 * Base for the feed items here: each one carries a layout type for the UI and an HTML advert
 * string, both set by the two-argument constructor.
 */
package it.garsatix.radiodeejay.models.garsatix;

import it.garsatix.radiodeejay.models.adv.LayoutType;

import java.io.Serializable;

public class GarsatixAdvObj implements Serializable {

    public LayoutType layoutType;

    public String htmlAdv;

    public GarsatixAdvObj() {
    }

    public GarsatixAdvObj(String adv, LayoutType layoutType) {
        this.htmlAdv = adv;
        this.layoutType = layoutType;
    }
}
