package it.garsatix.radiodeejay.sveglia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixStreamingUrlsResponse;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.spice.requests.StreamingUrlsRequest;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Audio;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Section;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.SubSection;

import java.util.Arrays;

/**
 * Rings the alarm set by GarsatixAlarmManager: the live radio or a Morse tone, as chosen in the
 * preferences, with the Morse pattern also on the vibrator when vibration is on. A repeating
 * alarm is set again for the next day; a single one is switched off. After a reboot, which
 * empties the AlarmManager, it sets the alarm again while it is active. Declared in the manifest
 * (not exported) for ACTION_SVEGLIA and BOOT_COMPLETED.
 */
public class SvegliaReceiver extends BroadcastReceiver {

    private static final String TAG = "SvegliaReceiver";

    /**
     * onReceive treats every action other than BOOT_COMPLETED as a ring.
     */
    static final String ACTION_SVEGLIA = "it.garsatix.radiodeejay.sveglia.action.SVEGLIA";

    /**
     * "SVEGLIA" in Morse, a space between letters.
     */
    private static final String MORSE = "... ...- . --. .-.. .. .-";

    /**
     * The word twice: three spaces make the 7 units of pause between words.
     */
    private static final String MORSE_SVEGLIA = MORSE + "   " + MORSE;

    /**
     * Length of a dot in milliseconds; a dash is 3, the pause in a letter 1, between letters 3.
     */
    private static final int UNITA = 70;

    private static final int SAMPLE_RATE = 8000;

    /**
     * Pitch of the beep, in Hz.
     */
    private static final int FREQUENZA = 800;

    @Override
    public void onReceive(Context context, Intent intent) {
        // After a boot it only sets the alarm again and never rings. The time comes from the
        // preferences.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (Utilities.getSvegliaPreferenceActive(context)) {
                GarsatixAlarmManager.addAlarm(context);
            }
            return;
        }

        // Set before ringing. The stored time is now or past, so addAlarm picks the following day.
        if (Utilities.getSvegliaPreferenceRipetizione(context)) {
            GarsatixAlarmManager.addAlarm(context);
        } else {
            // Only the preference is switched off. The AlarmManager holds just the ring being
            // handled, so there is nothing to cancel.
            Utilities.setSvegliaPreferenceActive(context, false);
        }

        final long[] pattern = getMorsePattern();
        if (Utilities.getSvegliaPreferenceVibrazione(context)) {
            vibra(context, pattern);
        }

        final Context appContext = context.getApplicationContext();
        final boolean streaming = Utilities.getSvegliaPreferenceTono(context).equals(context.getString(R.string.tono_sveglia_streaming));
        // The broadcast, and the device's wake lock with it, lasts until the tone is playing.
        final PendingResult result = goAsync();
        // The network call and the tone's sleep cannot run on the main thread. result.finish() is
        // reached on every path.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any non-streaming tone skips the network and plays Morse at once.
                final PlayInfo info = streaming ? getDiretta() : null;
                if (info == null) {
                    try {
                        playMorse(pattern);
                    } finally {
                        // In finally, so the broadcast ends even if playing throws.
                        result.finish();
                    }
                    return;
                }
                // PlayerController is started on the main thread, and the broadcast finishes only
                // after that call.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PlayerController.playNewStream(appContext, info);
                        } finally {
                            result.finish();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The live radio, built as the on-air screen builds it, with no program data. Null when the
     * stream's addresses cannot be had (no network), so that the Morse tone rings instead. Runs
     * off the main thread.
     */
    private static PlayInfo getDiretta() {
        GarsatixStreamingUrlsResponse streamingUrls;
        try {
            streamingUrls = new StreamingUrlsRequest().loadDataFromNetwork();
        } catch (Exception e) {
            Log.e(TAG, "Streaming urls not loaded", e);
            return null;
        }
        // Only the m3u8 address is used, and without it the Morse tone rings instead.
        if (streamingUrls == null || streamingUrls.m3u8 == null) {
            return null;
        }

        PlayInfo info = new PlayInfo();
        info.type = PlayInfo.PlayInfoType.DIRETTA;
        info.section = "sezione=musica_recenti";
        info.urls = new String[1];
        info.urls[0] = streamingUrls.m3u8;
        PlayerWebTrekk playerWebTrekk = new PlayerWebTrekk();
        playerWebTrekk.section = Section.RADIO.getValue();
        playerWebTrekk.subSection = SubSection.LIVE.getValue();
        playerWebTrekk.audio = Audio.DIRETTA.getValue();
        // Empty id: no program data.
        playerWebTrekk.id = "";
        info.playerWebTrekk = playerWebTrekk;
        return info;
    }

    /**
     * MORSE_SVEGLIA as a vibrator pattern: milliseconds off and on in turn, starting off.
     */
    private static long[] getMorsePattern() {
        // Upper bound for when every character is a symbol: two entries each, plus the leading
        // pause.
        long[] pattern = new long[2 * MORSE_SVEGLIA.length() + 1];
        // pattern[0] is the initial "off" time, left at 0, so the pattern starts at once.
        int size = 1;
        for (char c : MORSE_SVEGLIA.toCharArray()) {
            if (c == ' ') {
                // A letter's pause grows from 1 to 3 units, a word's from 1 to 7.
                pattern[size - 1] += 2 * UNITA;
            } else {
                // E.g. ".-" gives 0, 70, 70, 210, 70. A space after it then turns the last 70 into
                // 210.
                pattern[size++] = c == '.' ? UNITA : 3 * UNITA;
                pattern[size++] = UNITA;
            }
        }
        // Trimmed to the entries written. The pattern always ends with an "off" pause.
        return Arrays.copyOf(pattern, size);
    }

    /**
     * As an alarm's vibration, which Android keeps while the app is in the background.
     */
    private static void vibra(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // -1: played once, not repeated.
            vibrator.vibrate(pattern, -1, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Plays the pattern as beeps (a tone in its "on" places) on the alarm's volume, so that it is
     * heard with the media muted, and returns when it is over.
     */
    private static void playMorse(long[] pattern) {
        long durata = 0;
        for (long d : pattern) {
            durata += d;
        }
        // durata * SAMPLE_RATE is computed in long, and only the count is cast. E.g. 100 ms at
        // 8000 Hz gives 800 samples.
        short[] samples = new short[(int) (durata * SAMPLE_RATE / 1000)];
        int i = 0;
        for (int p = 0; p < pattern.length; p++) {
            // Every entry is a multiple of 70 ms, i.e. 560 samples per unit, so the counts add up
            // exactly to samples.length.
            int n = (int) (pattern[p] * SAMPLE_RATE / 1000);
            for (int k = 0; k < n; k++, i++) {
                // Odd entries are the "on" ones, as in the vibrator pattern. Even entries stay at
                // zero, which is silence.
                if (p % 2 == 1) {
                    // k restarts at 0 for each beep, so every beep starts at phase 0. The
                    // amplitude is 80% of full scale.
                    samples[i] = (short) (Math.sin(2 * Math.PI * FREQUENZA * k / SAMPLE_RATE) * Short.MAX_VALUE * 0.8);
                }
            }
        }

        // The buffer size is in bytes, two per 16-bit sample. MODE_STATIC needs the whole tone
        // written before play().
        AudioTrack track = new AudioTrack(AudioManager.STREAM_ALARM, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, samples.length * 2, AudioTrack.MODE_STATIC);
        try {
            track.write(samples, 0, samples.length);
            track.play();
            // A word's pause more, for the output's latency.
            Thread.sleep(durata + 7 * UNITA);
        } catch (InterruptedException e) {
            Log.e(TAG, "Morse interrupted", e);
        } finally {
            // Released on every path, including an interruption.
            track.release();
        }
    }
}
