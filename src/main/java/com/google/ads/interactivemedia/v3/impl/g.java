/*
 * Supplies the polled value for the af base class: a() returns whatever the AdProgressProvider
 * reports, and delayMs goes to the superclass constructor.
 */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.player.AdProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

public class g extends af {
    protected final AdProgressProvider a;

    public g(AdProgressProvider progressProvider, long delayMs) {
        super(delayMs);
        this.a = progressProvider;
    }

    @Override
    public VideoProgressUpdate a() {
        return this.a.getAdProgress();
    }
}
