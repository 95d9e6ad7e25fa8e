package it.garsatix.radiodeejay.player;

import android.content.Context;
import android.content.Intent;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.models.player.PlayInfo;

/**
 * Static entry point of the player. Every command goes to {@link PlayerService} as an intent; the
 * player state comes back to the screens as a {@link PlayInfo} posted on the bus.
 */
public class PlayerController {

    /**
     * Plays info.urls[info.urlIndex], from info.currentMillis when that is above zero. When a
     * preroll has to go first, the stream playing now pauses and the end of the preroll calls this
     * method again (PrerollManager.onResult).
     */
    public static void playNewStream(Context context, PlayInfo info) {
        if (GarsatixApplication.getInstance().getPrerollManager().shouldShowPrerollOnNewStart(info)) {
            // pause goes through send, so it does nothing when the service is not running.
            pause(context);
            return;
        }
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(PlayerService.ACTION_PLAY_NEW);
        intent.putExtra(PlayerService.EXTRA_PLAY_INFO, info);
        // Sent without the running check, so a new stream can start the service.
        context.startService(intent);
    }

    /**
     * Resumes the current item, or starts it again from the beginning once it has stopped. A
     * preroll may go first; its end calls this method again.
     */
    public static void play(Context context) {
        PlayInfo info = PlayerService.getCurrentInfo();
        // With no urls there is nothing to resume; when a preroll is due, its end calls play
        // again.
        if (info.urls == null || GarsatixApplication.getInstance().getPrerollManager().shouldShowPrerollOnRestart(info)) {
            return;
        }
        send(context, PlayerService.ACTION_PLAY);
    }

    public static void pause(Context context) {
        send(context, PlayerService.ACTION_PAUSE);
    }

    public static void stop(Context context) {
        send(context, PlayerService.ACTION_STOP);
    }

    /**
     * Pauses the current item when it plays, plays it otherwise.
     */
    public static void togglePlay(Context context) {
        // PLAY.equals also accepts a null state, which then leads to play.
        if (MediaPlayerState.PLAY.equals(PlayerService.getCurrentInfo().mediaPlayerState)) {
            pause(context);
        } else {
            play(context);
        }
    }

    /**
     * Plays the next url of the current list (listen-later items), if there is one.
     */
    public static void next(Context context) {
        playOther(context, 1);
    }

    /**
     * Plays the previous url of the current list, if there is one.
     */
    public static void prev(Context context) {
        playOther(context, -1);
    }

    /**
     * Moves to the url step places away from the current one, as a new stream from its beginning.
     */
    private static void playOther(Context context, int step) {
        PlayInfo info = PlayerService.getCurrentInfo();
        // With urlIndex 2 and three urls, next gives 3, out of range, so nothing happens.
        int index = info.urlIndex + step;
        if (info.urls == null || index < 0 || index >= info.urls.length) {
            return;
        }
        info.urlIndex = index;
        // The new url starts from zero, not from the position reached in the old one.
        info.currentMillis = 0;
        playNewStream(context, info);
    }

    /**
     * Moves the current item to the given percent (0-100) of its duration, the scale of
     * PlayInfo.progress.
     */
    public static void seek(Context context, int progress) {
        // With no service running there is nothing to seek.
        if (PlayerService.isRunning()) {
            context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.ACTION_SEEK)
                    .putExtra(PlayerService.EXTRA_PROGRESS, progress));
        }
    }

    /**
     * Posts the current PlayInfo on the bus at once; with nothing played yet it is an empty one in
     * state STOP, with no type.
     */
    public static void getInfo(Context context) {
        // Answers at once without calling the service, so it works even when the player is not
        // running.
        GarsatixBusProvider.getBus().post(PlayerService.getCurrentInfo());
    }

    /**
     * The screens are gone (car mode): the player keeps playing as a foreground service and stops
     * posting its progress.
     */
    public static void appGoesBkg(Context context) {
        send(context, PlayerService.ACTION_BACKGROUND);
    }

    /**
     * The screens are back: the player leaves the foreground and posts its progress again.
     */
    public static void appComeFrg(Context context) {
        send(context, PlayerService.ACTION_FOREGROUND);
    }

    /**
     * Sends a command to the player service; when the service is not running there is nothing to
     * command.
     */
    private static void send(Context context, String action) {
        // startService would create a stopped service; the check keeps commands from starting the
        // player.
        if (PlayerService.isRunning()) {
            context.startService(new Intent(context, PlayerService.class).setAction(action));
        }
    }
}
