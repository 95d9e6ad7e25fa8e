package it.garsatix.radiodeejay.models.player;

import it.garsatix.radiodeejay.player.MediaPlayerState;

import java.io.Serializable;

/**
 * Player state snapshot; urlIndex selects the current entry of urls.
 */
public class PlayInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public PlayInfoType type;
    public MediaPlayerState mediaPlayerState;
    public Object data;
    public String[] urls;
    public int urlIndex;
    public PlayerWebTrekk playerWebTrekk;

    public int progress;

    public int currentMillis;
    public int durationMillis;

    public String section;

    /** What is playing: live radio, web radio, song preview, replay, podcast or listen-later list. */
    public enum PlayInfoType { DIRETTA, WEBRADIO, MUSIC, RELOADED, PODCAST, ASCOLTA_DOPO }


}
