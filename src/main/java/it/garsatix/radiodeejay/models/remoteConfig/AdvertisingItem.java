/*
 * Advertising settings from the remote config: a generic section, a section parameter, and one
 * item for each ad format (floor, interstitial, preroll, rectangle and masthead). The fields have
 * only getters, so a format that was never set comes back as null and callers must check for it.
 */
package it.garsatix.radiodeejay.models.remoteConfig;

import java.io.Serializable;

public class AdvertisingItem implements Serializable {

	private String advGenericSection;
	private String advSectionParam;
	private FloorItem floor;
	private InterstitialItem interstitial;
	private PrerollItem preroll;
	private RectangleItem rectangle;
	private MastheadItem masthead;

	public String getAdvGenericSection() {
		return advGenericSection;
	}

	public String getAdvSectionParam() {
		return advSectionParam;
	}

	public FloorItem getFloor() {
		return floor;
	}

	public InterstitialItem getInterstitial() {
		return interstitial;
	}
	public MastheadItem getMasthead() {
		return masthead;
	}

	public PrerollItem getPreroll() {
		return preroll;
	}

	public RectangleItem getRectangle() {
		return rectangle;
	}
}
