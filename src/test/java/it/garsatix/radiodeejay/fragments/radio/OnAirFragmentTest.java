package it.garsatix.radiodeejay.fragments.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.ChitChatActivity;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.activities.ProgramDetailActivity;
import it.garsatix.radiodeejay.adapters.OnAirAdapter;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.earone.EarOneNowResponse;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerLog;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.utils.DateUtilities;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * B1: the On Air tab shows the program on air, the song now and the songs just played, and plays
 * the live stream; and the pace of its polls.
 */
@RunWith(AppTestRunner.class)
public class OnAirFragmentTest {

    private static final Duration WAIT = Duration.ofSeconds(20);

    @Rule
    public final AppHost host = new AppHost();

    private ActivityController<FirstLevelActivity> controller;
    private ListView list;

    /**
     * Opens the app on On Air and waits for the program, the song now and the songs just played
     */
    private FirstLevelActivity launch() throws Exception {
        controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        list = (ListView) controller.get().findViewById(R.id.recent_song_list);
        // Row 0 is the program card, 1 the song-now header, 2 the song now and 3 the "just played"
        // header, so more than 4 rows means at least one song just played has arrived.
        host.waitUntil("the program, the song now and the songs just played", WAIT,
                () -> list.getAdapter().getCount() > 4 && list.getAdapter().getItem(2) instanceof EarOneNowResponse);
        return controller.get();
    }

    private List<String> texts(int position) {
        return AppHost.visibleTexts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void showsTheProgramAndTheSongsAndPlaysTheLiveStream() throws Exception {
        FirstLevelActivity activity = launch();
        ListAdapter adapter = list.getAdapter();
        PlayerLog log = new PlayerLog();

        GarsatixOnAirProgramResponse program = (GarsatixOnAirProgramResponse) adapter.getItem(0);
        List<String> card = texts(0);
        assertEquals(program.program.name.toUpperCase(), card.get(0));
        assertEquals("dalle " + program.time_start + " alle " + program.time_end, card.get(1));
        assertEquals("BRANO IN ONDA", texts(1).get(0));
        EarOneSong now = ((EarOneNowResponse) adapter.getItem(2)).result;
        assertEquals(now.title.toUpperCase(), texts(2).get(0));
        assertEquals(now.artist, texts(2).get(1));

        // the songs just played, with a separator where the program changes
        assertEquals("APPENA SUONATI", texts(3).get(0));
        // Starts at 5 so that the row above, from 4 on, is also a song just played. A row whose
        // program differs from the one above it must never be of layout REAL_AUDIO.
        for (int i = 5; i < adapter.getCount(); i++) {
            EarOneSong song = (EarOneSong) adapter.getItem(i);
            String before = ((EarOneSong) adapter.getItem(i - 1)).programName;
            assertFalse(song.layoutType == LayoutType.REAL_AUDIO && before != null && !song.programName.equals(before));
        }

        // play starts the live stream from the streaming urls, pause stops it
        View row = adapter.getView(0, null, list);
        row.findViewById(R.id.play_btn).performClick();
        host.waitUntil("the live stream", WAIT, () -> log.last() != null && log.last().mediaPlayerState == MediaPlayerState.PLAY);
        PlayInfo playing = PlayerLog.current();
        assertTrue(playing.type == PlayInfo.PlayInfoType.DIRETTA && playing.urls[0].endsWith("/media/live/diretta.m3u8"));
        assertSame(program, playing.data);
        // A fresh view is asked for because the card was inflated before playing began and would
        // still show the play icon.
        ImageView play = (ImageView) adapter.getView(0, null, list).findViewById(R.id.play_btn);
        assertEquals(R.drawable.pause_dark, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        host.waitUntil("the pause", WAIT, () -> log.last().mediaPlayerState == MediaPlayerState.PAUSE);

        // the card opens the program, a song its detail, interact the chat
        row.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertSame(program, detail.getSerializableExtra("onair_program"));
        assertEquals(ProgramDetailActivity.SENDER.ONAIR, detail.getSerializableExtra("program_Sender"));
        // The card view is passed, but the list's listener goes by position, and position 2 is the
        // song now.
        list.performItemClick(row, 2, 2);
        Intent song = shadowOf(activity).getNextStartedActivity();
        assertEquals(now.title, ((SongDetail) song.getSerializableExtra("key_song_detail")).title);
        row.findViewById(R.id.interagisci).performClick();
        assertEquals(ChitChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    /**
     * An answer with no song now (nothing on air) hides the song row and keeps the songs just played
     */
    @Test
    public void anAnswerWithNoSongHidesTheSongRow() throws Exception {
        launch();
        ListAdapter adapter = list.getAdapter();
        int count = adapter.getCount();
        ((OnAirAdapter) adapter).setEarOneNowResponse(new EarOneNowResponse());
        // The row count stays the same: the song row is kept but GONE, so the songs just played
        // keep their positions.
        assertEquals(count, adapter.getCount());
        assertEquals(View.GONE, adapter.getView(2, null, list).getVisibility());
        controller.pause().stop().destroy();
    }

    /**
     * The song now is asked again after 10 s, then after 90 s while the song is new and every 10 s
     * once it has played 90 s; the program two minutes after it ends (within that minute). The
     * answers are told apart by the song row's object, new at each answer.
     */
    @Test
    public void pollsTheSongAndTheProgramAtTheirPace() throws Exception {
        launch();
        ListAdapter adapter = list.getAdapter();
        // The program answer came during the launch, so the time right after it starts the program
        // delay counted below.
        long programAnswered = SystemClock.uptimeMillis();
        GarsatixOnAirProgramResponse program = (GarsatixOnAirProgramResponse) adapter.getItem(0);
        LocalTime endTime = LocalTime.parse(program.time_end);
        LocalDateTime end = LocalDate.now().atTime(endTime).plusMinutes(2);
        // The program ends the next day when this hour is past its end hour. For example, at 23:30
        // with an end of 00:00, the poll is due tomorrow at 00:02.
        if (LocalTime.now().getHour() > endTime.getHour()) {
            end = end.plusDays(1);
        }
        // Milliseconds from now to two minutes after the program ends.
        long programDelay = Duration.between(LocalDateTime.now(), end).toMillis();

        // the first answer has no song before it: the next poll comes within 10 s
        EarOneNowResponse first = (EarOneNowResponse) adapter.getItem(2);
        // 10 100 ms is just past the 10 s after an answer with no song before it.
        PlayerLog.advance(Duration.ofMillis(10_100));
        // Answers are told apart by object identity, since each answer makes a new row object.
        PlayerLog.idleUntil(host, "the song asked again within 10 s", WAIT, () -> adapter.getItem(2) != first);
        EarOneNowResponse second = (EarOneNowResponse) adapter.getItem(2);
        Date started = DateUtilities.convertStringToDate(second.result.datePlay, "yyyy-MM-dd HH:mm:ss");
        // The song counts as played long once its play started at least 90 000 ms before now.
        boolean playedLong = new Date().getTime() - started.getTime() >= 90_000;
        // The same song (same hash) that has played 90 s is asked again after 10 s; a new one
        // after 90 s.
        expectNextSongPoll(second, second.result.songHash.equals(first.result.songHash) && playedLong ? 10_000 : 90_000);

        // Time still left before the program poll, less what the song polls have already moved the
        // clock.
        long left = programAnswered + programDelay - SystemClock.uptimeMillis();
        // Stops 30 s short of the program poll, so the program must still be the same object.
        PlayerLog.advance(Duration.ofMillis(left - 30_000));
        PlayerLog.idle(host, Duration.ofSeconds(2));
        assertSame(program, adapter.getItem(0));
        // the app keeps the seconds of the time it computed the delay at
        PlayerLog.advance(Duration.ofSeconds(90));
        PlayerLog.idleUntil(host, "the program asked again", WAIT, () -> adapter.getItem(0) != program);
        controller.pause().stop().destroy();
    }

    /**
     * An answer without a song keeps the polls going: the song is asked again 10 s later. The
     * screen is paused first, so that no poll of its own is waiting.
     */
    @Test
    public void anAnswerWithoutASongIsAskedAgain() throws Exception {
        launch();
        ListAdapter adapter = list.getAdapter();
        OnAirFragment onAir = null;
        // The On Air tab is a child of the section shown in content_frame; the last match found is
        // used.
        for (Fragment tab : controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments()) {
            if (tab instanceof OnAirFragment) {
                onAir = (OnAirFragment) tab;
            }
        }
        controller.pause();
        Object shown = adapter.getItem(2);
        // Feeds an empty answer straight into the song listener, as if the poll had returned
        // nothing.
        onAir.new OnAirSongRequestListener().onRequestSuccess(new EarOneNowResponse());
        PlayerLog.advance(Duration.ofMillis(10_100));
        PlayerLog.idleUntil(host, "the song asked again", WAIT, () -> adapter.getItem(2) != shown);
        controller.stop().destroy();
    }

    /**
     * No new song answer until just before the delay, one right after it
     */
    private void expectNextSongPoll(EarOneNowResponse last, long delay) throws Exception {
        ListAdapter adapter = list.getAdapter();
        // The clock is moved to 500 ms before the delay, then 600 ms more, which ends 100 ms past
        // it. For 90 000 ms that is 89 500, then 90 100.
        PlayerLog.advance(Duration.ofMillis(delay - 500));
        PlayerLog.idle(host, Duration.ofSeconds(2));
        assertSame("the song was asked before " + delay + " ms", last, adapter.getItem(2));
        PlayerLog.advance(Duration.ofMillis(600));
        PlayerLog.idleUntil(host, "the song asked again after " + delay + " ms", WAIT, () -> adapter.getItem(2) != last);
    }
}
