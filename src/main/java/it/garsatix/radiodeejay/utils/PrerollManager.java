/*
 * Decides whether a video preroll ad must play before audio starts, and starts playback once the
 * ad is done. A caller asks through the new-start or restart entry point. A true answer means the
 * preroll activity has taken over and must later call onResult, which records the show time and
 * then either starts the remembered stream or resumes the player. setActivity must be called
 * first, because without a BaseVideoPrerollActivity no preroll is ever shown. A new preroll is due
 * when the stream URL changes or when the configured reset time has passed.
 */
package it.garsatix.radiodeejay.utils;

import android.content.Context;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.activities.BaseActivity;
import it.garsatix.radiodeejay.activities.BaseVideoPrerollActivity;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import java.util.Date;

public class PrerollManager {
    /**
     * Time of the last completed preroll; null makes the next eligible request show one.
     */
    Date lastPrerollShow;
    BaseActivity activity;
    PlayInfo lastPrerollInfo;
    /**
     * Set by every shouldShowPreroll call, so onResult must follow one to know whether to start a
     * new stream or resume.
     */
    StartEvent lastStartEvent;

    private enum StartEvent {
        NEW_START,
        RESTART
    }

    private boolean shouldShowPreroll(PlayInfo playInfo, StartEvent startEvent) {
        lastStartEvent = startEvent;
        // No preroll while the app is in background, without play info, outside a preroll-capable
        // activity, or when the play info's ck7 is CAR.
        if(!GarsatixApplication.getInstance().checkAppIsInBackground() && playInfo != null && activity != null && activity instanceof BaseVideoPrerollActivity && !(playInfo.playerWebTrekk != null && playInfo.playerWebTrekk.ck7 != null && playInfo.playerWebTrekk.ck7.equals(WebTrekkUtils.Ck7.CAR))) {
            if (lastPrerollInfo == null) {
                lastPrerollShow = null;

            }
            else {
                // An index past the end is clamped to the last URL before comparing; this changes
                // the stored PlayInfo objects themselves.
                if (lastPrerollInfo.urlIndex >= lastPrerollInfo.urls.length)
                    lastPrerollInfo.urlIndex = lastPrerollInfo.urls.length - 1;
                if (playInfo.urlIndex >= playInfo.urls.length)
                    playInfo.urlIndex = playInfo.urls.length - 1;
                // A different stream URL clears the timer, so the new stream gets a preroll at
                // once.
                if (!lastPrerollInfo.urls[lastPrerollInfo.urlIndex].equals(playInfo.urls[playInfo.urlIndex])) {
                    lastPrerollShow = null;
                }
            }

            lastPrerollInfo = playInfo;

            if (lastPrerollShow == null) {
                return showPreroll();
            }

            Date now = new Date();
            // The reset time is in minutes: a value of 30 allows a new preroll 30*60*1000 =
            // 1,800,000 ms after the last show.
            if(now.getTime() > lastPrerollShow.getTime() + GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getPreroll().PrerollResetTime * 60 * 1000) {
                return showPreroll();
            }
        }
        return false;

    }

    /**
     * False when no preroll can be shown, so the caller starts the stream itself.
     */
    private boolean showPreroll() {
        return activity instanceof BaseVideoPrerollActivity && ((BaseVideoPrerollActivity) activity).showPreroll(lastPrerollInfo.section);
    }

    public void onResult(Context context) {
        lastPrerollShow = new Date();
        if(lastStartEvent.equals(StartEvent.NEW_START)) {
            PlayerController.playNewStream(context, lastPrerollInfo);
        }
        else {
            PlayerController.play(context);
        }
    }

    public boolean shouldShowPrerollOnNewStart(PlayInfo playInfo) {
        return shouldShowPreroll(playInfo, StartEvent.NEW_START);
    }

    public boolean shouldShowPrerollOnRestart(PlayInfo playInfo) {
        return shouldShowPreroll(playInfo, StartEvent.RESTART);
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }
}
