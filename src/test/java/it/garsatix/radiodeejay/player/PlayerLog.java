package it.garsatix.radiodeejay.player;

import android.os.Looper;

import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.models.player.PlayInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * For the tests: what the player posts on the bus, the player's state, and a wait that keeps the
 * main looper's clock still (so that timed work runs only when the test moves the clock).
 */
public class PlayerLog {

    public final List<PlayInfo> infos = new ArrayList<>();

    /**
     * Registers on the bus at once, so it records everything posted from construction on; nothing
     * here unregisters it.
     */
    public PlayerLog() {
        GarsatixBusProvider.getBus().register(this);
    }

    /**
     * The bus calls this for every PlayInfo posted while this log is registered. Items are kept in
     * arrival order.
     */
    @Subscribe
    public void onInfo(PlayInfo info) {
        infos.add(info);
    }

    public PlayInfo last() {
        // Null until something has been posted.
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    /** The player's current item, as getInfo posts it */
    public static PlayInfo current() {
        return PlayerService.getCurrentInfo();
    }

    /**
     * Runs the work due now and the started services, the clock standing still, until the
     * condition holds (answers from the server stand-in arrive meanwhile)
     */
    public static void idleUntil(AppHost host, String what, Duration timeout, BooleanSupplier condition) throws Exception {
        // The deadline runs on wall time, because the looper's clock does not move while idling
        // here.
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            main.idle();
            host.runStartedServices();
            // The condition is checked before the deadline, so a condition that holds on the final
            // pass still wins over the timeout.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out after " + timeout + " waiting for " + what);
            }
            // The short sleep gives work on other threads, such as network replies, time to arrive
            // before the next pass.
            Thread.sleep(20);
        }
    }

    /** Runs the work due now and the started services for a while, the clock standing still */
    public static void idle(AppHost host, Duration duration) throws Exception {
        long end = System.nanoTime() + duration.toNanos();
        // The timeout is one second longer than the wait, so the elapsed time ends the wait rather
        // than the timeout. For example, 2 s gives a 3 s timeout.
        idleUntil(host, "the time to pass", duration.plusSeconds(1), () -> System.nanoTime() > end);
    }

    /** From now on every source plays as a live stream does: no duration, no end */
    public static void liveStreams() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A duration of -1 reports no length.
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 10);
            // Removes the events the info schedules by default.
            live.events.clear();
            // Leaves only a no-op at the largest offset, so nothing that ends playback ever fires.
            live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            return live;
        });
    }

    /** Moves the main looper's clock on, running what falls due */
    public static void advance(Duration duration) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        // Only this moves the paused looper's clock. Tasks whose time falls inside the duration
        // run now.
        main.idleFor(duration);
    }
}
