/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.data.LinearAd, an internal class of the old Google
 * IMA SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia sources use; no
 * registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * Only what AdUiController uses.
 */
package com.google.ads.interactivemedia.v3.impl.data;

import com.google.ads.interactivemedia.v3.api.Ad;

/**
 * The data of an ad as the SDK's bridge sends it.
 */
public interface LinearAd extends Ad {
}
