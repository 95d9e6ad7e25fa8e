/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.aa, an internal class of the old Google IMA
 * SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia/v3/impl sources use;
 * no registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * The obfuscated name of the bridge message (AdEvent); only what e.java uses.
 */
package com.google.ads.interactivemedia.v3.impl;

/**
 * A message of the SDK to its bridge (obfuscated twin of AdEvent).
 */
public class aa {

    /**
     * Category of the message.
     */
    public enum b {
        videoDisplay
    }

    /**
     * Type of the message.
     */
    public enum c {
        start, timeupdate, end, error, pause, play, mute, unmute
    }

    private final b category;
    private final c type;
    private final String sid;
    private final Object data;

    /**
     * @param sid  the ad id
     * @param data the payload, may be null
     */
    public aa(b category, c type, String sid, Object data) {
        this.category = category;
        this.type = type;
        this.sid = sid;
        this.data = data;
    }
}
