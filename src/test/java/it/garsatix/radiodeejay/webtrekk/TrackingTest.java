/*
 * Drives the app's main activity under Robolectric and checks the tracking calls it makes. The
 * checks read the call lists that Webtrekk, KruxEventAggregator and AdWordsConversionReporter
 * record: which calls the live screen, its play button and the podcast list make, and in what
 * order. The podcast test also reads a listen counter over HTTP from the server named by the
 * garsatix.server property. For its run it sets the app's ad exposure cap to 0, then back to -1.
 */
package it.garsatix.radiodeejay.webtrekk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.webtrekk.android.tracking.Webtrekk;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.fragments.programmi.ProgrammiFragment;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.garsatix.Garsatix50PodcastItem;
import it.garsatix.radiodeejay.utils.Utilities;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * K4: Webtrekk, Krux, the AdWords conversion and the podcast tracker, as the screens and the
 * player call them (Webtrekk, Krux and AdWords reach their stand-ins, the podcast tracker the server
 * stand-in).
 */
@RunWith(AppTestRunner.class)
public class TrackingTest {

    /**
     * Read once at class load; listens() builds its URLs on it, so the podcast test needs the
     * property set.
     */
    private static final String SERVER = System.getProperty("garsatix.server");
    /**
     * Appended to every expected trackAction string, including its leading space, because the
     * checks match whole strings exactly.
     */
    private static final String PARAMS = " {cs7=robolectric, cs9=unknown, cs8=15}";
    /**
     * Written into the app's private advertising id for one Krux call; its hash must then appear
     * in the Krux calls.
     */
    private static final String IDFA = "38400000-8cf0-11bd-b23e-10b96e40000d";

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void forget() {
        // The three lists are static and outlive a test, so clearing them here keeps the later
        // indexOf and size checks counting only this test's calls.
        Webtrekk.RECORDED_CALLS.clear();
        KruxEventAggregator.RECORDED_CALLS.clear();
        AdWordsConversionReporter.RECORDED_CALLS.clear();
    }

    /**
     * Asks the podcast tracker stand-in, which counts the ask too, how many listens it counted
     */
    private static int listens(String podcast) throws Exception {
        try (InputStream in = new URL(SERVER + "/tracker/void.js?ugcId=" + podcast).openStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // (?s) lets . cross newlines, and the greedy .* keeps the digits after the last
            // "ascolti=". For example, "x\nascolti=7;" becomes "7"; an answer without a match
            // stays whole and parseInt throws.
            return Integer.parseInt(answer.replaceAll("(?s).*ascolti=(\\d+).*", "$1"));
        }
    }

    private static String krux(FirstLevelActivity activity) {
        // Null means no Krux page view is waiting in the preferences.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("Krux_cache_key", null);
    }

    @Test
    public void theLiveScreenAndItsPlayAreTrackedAndTheConversionReportedOnce() throws Exception {
        // setup() carries the activity through create, start and resume, so the first screen is
        // built before the wait.
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        FirstLevelActivity activity = controller.get();
        host.waitUntil("the play button", Duration.ofSeconds(20), () -> {
            View play = activity.findViewById(R.id.play_btn);
            return play != null && play.isShown();
        });
        activity.findViewById(R.id.play_btn).performClick();
        String playInit = "trackAction app.Garsatix.1_0 app.garsatix.1_0.play.radio_diretta.diretta.init" + PARAMS;
        host.waitUntil("the play event", Duration.ofSeconds(10), () -> Webtrekk.RECORDED_CALLS.contains(playInit));

        List<String> webtrekk = Webtrekk.RECORDED_CALLS;
        assertTrue(webtrekk.toString(), webtrekk.contains("activityStart FirstLevelActivity"));
        // indexOf gives -1 when a call is missing, so start >= 0 and page > start also prove both
        // calls exist before the play check.
        int start = webtrekk.indexOf("trackAction app.Garsatix.1_0 app.garsatix.1_0.content.init.application.start" + PARAMS);
        int page = webtrekk.indexOf("trackAction app.Garsatix.1_0 app.garsatix.1_0.content.radio_diretta.list.open" + PARAMS);
        assertTrue(webtrekk.toString(), start >= 0 && page > start && webtrekk.indexOf(playInit) > page);

        // Krux: the page view waits for the advertising id, then goes with it (hashed)
        assertEquals("[{\"pagetype\":\"dettaglio_diretta\",\"wt_map_tree1\":\"radio\",\"wt_map_tree\":\"radio\"}]", krux(activity));
        // Snapshot taken so the calls that trackAction adds are counted from this point.
        int sent = KruxEventAggregator.RECORDED_CALLS.size();
        // The field is private and static, so it is made accessible and set with a null target.
        // The finally block clears it again whether or not the call throws.
        Field idfa = GarsatixApplication.class.getDeclaredField("idfa");
        idfa.setAccessible(true);
        idfa.set(null, IDFA);
        try {
            Bundle resume = new Bundle();
            resume.putString("app_open", "resume_app");
            assertTrue(KruxUtils.trackAction(activity, resume));
        } finally {
            idfa.set(null, null);
        }
        String user = " Bundle[{hashed_id=" + Utilities.getHash(IDFA) + "}]";
        // Two calls: the waiting page view is sent first, then the resume event, both carrying the
        // hashed id.
        assertEquals(sent + 2, KruxEventAggregator.RECORDED_CALLS.size());
        String queued = KruxEventAggregator.RECORDED_CALLS.get(sent);
        // Checked by parts rather than by equality, because the order of keys inside the printed
        // bundle is not pinned down.
        assertTrue(queued, queued.startsWith("trackPageView garsatix Bundle[{") && queued.endsWith("}]" + user)
                && queued.contains("pagetype=dettaglio_diretta") && queued.contains("wt_map_tree=radio") && queued.contains("wt_map_tree1=radio"));
        assertEquals("trackPageView garsatix Bundle[{app_open=resume_app}]" + user, KruxEventAggregator.RECORDED_CALLS.get(sent + 1));
        assertNull(krux(activity));

        // A second resume must not report again: the list must hold exactly one conversion call.
        controller.pause().resume();
        assertEquals(List.of("reportWithConversionId YOUR_ADWORDS_CONVERSION_ID RadioGarsatix-Android 0 true"),
                AdWordsConversionReporter.RECORDED_CALLS);
        controller.pause().stop().destroy();
        assertTrue(webtrekk.contains("activityStop FirstLevelActivity"));
    }

    @Test
    public void aPodcastPlayReachesWebtrekkAndThePodcastTracker() throws Exception {
        GarsatixApplication.setAdvExposureCap(0);
        // The extras select the Programmi fragment and, by the enum's ordinal, its fifty-podcast
        // page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class).putExtra("fragment_id", "PROGRAMMI")
                .putExtra("selected_page", ProgrammiFragment.SelectedPage.FIFTYPODCAST.ordinal());
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class, intent).setup();
        FirstLevelActivity activity = controller.get();
        host.waitUntil("the podcasts", Duration.ofSeconds(20), () -> {
            ListView list = (ListView) activity.findViewById(R.id.fifty_song_list);
            return list != null && list.isShown() && list.getChildCount() > 0;
        });
        ListView list = (ListView) activity.findViewById(R.id.fifty_song_list);
        String podcast = ((Garsatix50PodcastItem) list.getItemAtPosition(0)).audio.id;
        // Baseline taken before the click, so listens counted earlier by other runs drop out.
        int before = listens(podcast);
        list.performItemClick(list.getChildAt(0), 0, 0);
        String init = "trackAction app.Garsatix.1_0 app.garsatix.1_0.play.programmi_50_podcast.podcast-" + podcast + ".init" + PARAMS;
        host.waitUntil("the play event", Duration.ofSeconds(10), () -> Webtrekk.RECORDED_CALLS.contains(init));

        // the tracker's count, less the listens counted before and the test's own asks, is the app's listen
        int listens = 0;
        // Each ask is counted too, so the count is reduced by the asks made so far. For example,
        // with a baseline of B, the first ask after the app's listen returns B+2, giving 1. An ask
        // that comes too early gives 0 and the loop retries, up to 50 times, 100 ms apart.
        for (int asks = 1; asks <= 50 && listens == 0; asks++) {
            Thread.sleep(100);
            listens = listens(podcast) - before - asks;
        }
        assertEquals(1, listens);
        controller.pause().stop().destroy();
        GarsatixApplication.setAdvExposureCap(-1);
    }
}
