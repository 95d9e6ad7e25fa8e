/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.CompanionAdSlot of the old Google IMA SDK (3.x before
 * 3.19, the one the app's com/google/ads/interactivemedia sources were built on), which no
 * registry serves (Maven Central has only 3.22.0 and later, whose API differs).
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

/**
 * A place in the app's layout for a companion ad.
 */
public interface CompanionAdSlot {

    void addClickListener(ClickListener listener);

    void removeClickListener(ClickListener listener);

    ViewGroup getContainer();

    void setContainer(ViewGroup container);

    int getWidth();

    int getHeight();

    void setSize(int width, int height);

    /**
     * True when a companion ad is shown in the slot.
     */
    boolean isFilled();

    /**
     * Told when the user clicks the companion ad.
     */
    interface ClickListener {

        void onCompanionAdClick();
    }
}
