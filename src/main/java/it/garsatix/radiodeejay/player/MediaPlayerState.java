package it.garsatix.radiodeejay.player;

/**
 * State of the player as posted in PlayInfo. PLAY also covers a stream that is still being
 * prepared; STOP is also the state when nothing has been played yet.
 */
public enum MediaPlayerState {
    /**
     * togglePlay pauses only on PLAY; PAUSE and STOP both lead to play.
     */
    PLAY,
    PAUSE,
    STOP
}
