/*
 * Turns video player callbacks and polled progress into videoDisplay events tagged with the ad id,
 * each handed to the dispatcher's b method. Progress arrives through a(VideoProgressUpdate), and
 * pause and resume stop or restart the poller. The started and muted flags persist between calls
 * so start, mute and unmute fire only on state changes.
 */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

public class e implements VideoAdPlayer.VideoAdPlayerCallback, af.b {
    private boolean muted = false;
    private boolean started = false;

    private String adId;
    private ab dispatcher;
    private g progressPoller;

    public e(ab dispatcher, String adId,
            g progressPoller) {
        this.dispatcher = dispatcher;
        this.adId = adId;
        this.progressPoller = progressPoller;
    }

    @Override
    public void a(VideoProgressUpdate videoProgressUpdate) {
        // Null updates or those with non-positive duration are dropped, so no timeupdate is sent
        // before the length is known.
        if (videoProgressUpdate != null && videoProgressUpdate.getDuration() > 0) {
            // The start event is sent once, on the first update past time zero.
            if (!this.started && videoProgressUpdate.getCurrentTime() > 0) {
                a(aa.c.start);
                this.started = true;
            }
            a(aa.c.timeupdate, videoProgressUpdate);
        }
    }

    void a(aa.c type) {
        a(type, null);
    }

    void a(aa.c type, VideoProgressUpdate progressData) {
        aa event = new aa(aa.b.videoDisplay, type, this.adId, progressData);
        this.dispatcher.b(event);
    }

    @Override
    public void onEnded() {
        a(aa.c.end);
    }

    @Override
    public void onError() {
        a(aa.c.error);
    }

    @Override
    public void onPause() {
        this.progressPoller.c();
        a(aa.c.pause);
    }

    @Override
    public void onPlay() {
        // Clearing started lets each new playback emit start again.
        this.started = false;
    }

    @Override
    public void onResume() {
        this.progressPoller.b();
        a(aa.c.play);
    }

    @Override
    public void onVolumeChanged(int mediaVolume) {
        // Volumes 5, 0, 0, 3 yield one mute, then one unmute.
        if (mediaVolume == 0 && !this.muted) {
            a(aa.c.mute);
            this.muted = true;
        }
        if (mediaVolume != 0 && this.muted) {
            a(aa.c.unmute);
            this.muted = false;
        }
    }
}
