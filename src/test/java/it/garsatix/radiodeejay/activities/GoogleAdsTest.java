/*
 * Runs four screen tests and one unit check while the server serves config-google.json, chosen
 * through the stubserver.config property for this class and cleared after it. Before each test the
 * instance registers on the Otto bus to collect every PlayInfo posted, and waits for the remote
 * config; after each test it unregisters. The preroll tests read the IMA ad request from the
 * IMASDK log tag and the collected PlayInfo list, or push an AdEvent into the activity's video
 * player controller. The ad tests find PublisherAdView instances in the view tree and call their
 * AdListener directly.
 */
package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.models.remoteConfig.PrerollItem;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.player.PlayerController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * With the stand-in serving a remote config of Google units and a Google preroll
 * (config-google.json): K3 the video preroll before the live stream; K1 the Google interstitial of
 * a section, then K2 the Google masthead of its list, and the masthead and rectangle of a detail
 * screen. Play services' ad views are built and asked for their ad, but here they get none (Play
 * services is missing: they fail after some ten seconds), so the tests give the answer an ad
 * view's listener would get.
 */
@RunWith(AppTestRunner.class)
public class GoogleAdsTest {

    /**
     * The server stand-in the app was pointed at
     */
    private static final String SERVER = System.getProperty("garsatix.server");

    /**
     * Rule providing the waitUntil polls used below.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Every PlayInfo posted on the bus while this instance is registered, in order, so the last
     * entry shows the latest player state. JUnit builds a new instance per test, so the list
     * starts empty each time.
     */
    private final List<PlayInfo> infos = new ArrayList<>();

    @BeforeClass
    public static void serveGoogleConfig() {
        // Set once before the class runs, so every test here gets the Google units.
        System.setProperty("stubserver.config", "config-google.json");
    }

    @AfterClass
    public static void servePlainConfig() {
        // Cleared after the class, so other test classes get the plain config again.
        System.clearProperty("stubserver.config");
    }

    /**
     * Otto calls this for each posted PlayInfo, but only between register and unregister.
     */
    @Subscribe
    public void onInfo(PlayInfo info) {
        infos.add(info);
    }

    @Before
    public void waitForTheConfig() throws Exception {
        // Registering first ensures no PlayInfo posted during the test is missed.
        GarsatixBusProvider.getBus().register(this);
        // A non-null parse server is taken as the sign that the remote config, and with it the ad
        // units checked below, has loaded.
        host.waitUntil("the remote config", Duration.ofSeconds(10),
                () -> GarsatixApplication.getInstance().getRemoteConfig().getParseServer() != null);
    }

    @After
    public void stopListening() {
        GarsatixBusProvider.getBus().unregister(this);
    }

    /**
     * Messages logged under the IMASDK tag, in order; the preroll test expects one per ad request.
     */
    private static List<String> imaRequests() {
        List<String> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IMASDK")) {
            urls.add(item.msg);
        }
        return urls;
    }

    @Test
    public void thePrerollGoesBeforeTheLiveStreamWhichStartsWhenItEnds() throws Exception {
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        FirstLevelActivity activity = controller.get();
        // The play button can exist before it is on screen, so the test requires both.
        host.waitUntil("the play button", Duration.ofSeconds(20), () -> {
            View play = activity.findViewById(R.id.play_btn);
            return play != null && play.isShown();
        });
        activity.findViewById(R.id.play_btn).performClick();
        // The stream counts as started when the latest PlayInfo has URLs and is in state PLAY.
        host.waitUntil("the stream", Duration.ofSeconds(10), () -> !infos.isEmpty() && infos.get(infos.size() - 1).urls != null
                && infos.get(infos.size() - 1).mediaPlayerState == MediaPlayerState.PLAY);

        // the ad tag of the config, with its placeholders filled and the stream's section added
        assertEquals(1, imaRequests().size());
        String tag = imaRequests().get(0);
        // The pattern escapes the ? and accepts any run of digits as correlator. In cust_params
        // the section is encoded, with & as %26 and = as %3D. The trailing space and .* allow the
        // rest of the log message.
        assertTrue(tag, tag.matches("No ad for " + SERVER + "/vast/preroll\\?iu=/1234/garsatix/preroll&correlator=\\d+"
                + "&url=garsatix.it&description_url=garsatix.it&cust_params=app%3Dgarsatix%26sezione%3Dmusica_recenti .*"));
        // The latest info's first URL is the live stream, so the stream followed the preroll.
        assertEquals(SERVER + "/media/live/diretta.m3u8", infos.get(infos.size() - 1).urls[0]);
        // A null video container and a showing action bar mean the ad's screen has been removed.
        assertNull(activity.videoContainer);
        assertTrue(activity.getSupportActionBar().isShowing());
        controller.pause().stop().destroy();
    }

    /**
     * The ad tag's values other than cust_params, such as an encoded page address, go back as they came
     */
    @Test
    public void theAdTagKeepsItsOtherValuesAsTheyCame() {
        Bundle section = new Bundle();
        section.putString("sezione", "musica_recenti");
        String page = "&description_url=https%3A%2F%2Fwww.garsatix.it%2Fradio%3Fa%3D1%26b%3D2";
        // Only %26sezione%3Dmusica_recenti is added, at the end of cust_params. description_url
        // keeps its %3A and %2F escapes, neither decoded nor encoded a second time.
        assertEquals(SERVER + "/vast/preroll?iu=/1234/garsatix/preroll" + page + "&cust_params=app%3Dgarsatix%26sezione%3Dmusica_recenti",
                PrerollItem.addCustomParams(SERVER + "/vast/preroll?iu=/1234/garsatix/preroll" + page + "&cust_params=app%3Dgarsatix", section));
    }

    @Test
    public void backDuringThePrerollStopsThePlayerAndTheStreamDoesNotStart() throws Exception {
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        FirstLevelActivity activity = controller.get();
        PlayInfo info = new PlayInfo();
        // A webradio info with a single URL; the test expects playNewStream to start the preroll
        // before it.
        info.type = PlayInfo.PlayInfoType.WEBRADIO;
        info.urls = new String[]{SERVER + "/media/live/dance.m3u8"};
        info.playerWebTrekk = new PlayerWebTrekk();
        PlayerController.playNewStream(activity, info);

        // the ad takes the screen before the stand-in's answer comes
        activity.mGoogleVideoPlayerController.onAdEvent(new AdEvent() {
            @Override
            public AdEventType getType() {
                // CONTENT_PAUSE_REQUESTED is the IMA event asking the app to pause content and
                // show the ad.
                return AdEventType.CONTENT_PAUSE_REQUESTED;
            }

            @Override
            public Ad getAd() {
                // The event carries no ad object.
                return null;
            }
        });
        // The event shows the video container and hides the action bar.
        assertEquals(View.VISIBLE, activity.videoContainer.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());

        // Back removes the container and restores the action bar without finishing the activity.
        activity.onBackPressed();
        assertNull(activity.videoContainer);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(activity.isFinishing());
        List<String> actions = new ArrayList<>();
        // Idling the main looper lets posted service starts run before the started services are
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Started service intents are taken in order. The package prefix is cut from each action,
        // and String.valueOf turns a null action into the text null.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            actions.add(String.valueOf(intent.getAction()).replace("it.garsatix.radiodeejay.player.action.", ""));
        }
        // Only the last two actions are checked: a pause followed by a stop, so no play follows
        // the back press.
        assertEquals(List.of("PAUSE", "STOP"), actions.subList(actions.size() - 2, actions.size()));
        controller.pause().stop().destroy();
    }

    @Test
    public void aSectionShowsTheGoogleInterstitialThenItsListWithTheGoogleMasthead() throws Exception {
        // The fragment_id extra opens the programs section directly.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class).putExtra("fragment_id", "PROGRAMMI");
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class, intent).setup();
        FirstLevelActivity activity = controller.get();
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.interstitialFrameLayout);
        host.waitUntil("the interstitial", Duration.ofSeconds(10), () -> frame.getChildCount() > 0);
        // The frame's first child is the Google view; its unit and single 320x480 size come from
        // the config.
        PublisherAdView ad = (PublisherAdView) frame.getChildAt(0);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals("/1234/garsatix/interstitial", ad.getAdUnitId());
        assertArrayEquals(new AdSize[]{new AdSize(320, 480)}, ad.getAdSizes());
        // No fragment sits in the frame yet, so the section's content waits behind the ad.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.interstitialFrameLayout));

        // a loaded ad stays five seconds, then the section's content comes (the test gives the
        // answer, so Play services' own, late failure must not come too)
        AdListener listener = ad.getAdListener();
        // The listener is read before destroy so it can still be called afterwards.
        ad.destroy();
        listener.onAdLoaded();
        // 4900 ms is still inside the five seconds, so the frame stays visible. 400 ms more
        // reaches 5300 ms, by which time the frame is gone and the tabs are shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, frame.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());

        // the list's advert row is the Google masthead
        View pager = activity.findViewById(R.id.pager);
        // The ad row sits inside the pager's pages, so adView searches the pager's whole subtree.
        host.waitUntil("the list's masthead", Duration.ofSeconds(20), () -> adView(pager) != null);
        assertEquals("/1234/garsatix/masthead", adView(pager).getAdUnitId());
        controller.pause().stop().destroy();
    }

    @Test
    public void theSongDetailShowsTheGoogleMastheadAndRectangle() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class);
        // The SongDetail goes in as the key_song_detail extra that the detail screen reads.
        intent.putExtra("key_song_detail", SongDetail.newInstance("Mille Colori", "Elena Sole, Dj Nebbia", null,
                "itunes:900009##SEPARATOR##Mille Colori##SEPARATOR##Elena Sole, Dj Nebbia", null, "7009"));
        ActivityController<SongDetailActivity> controller = Robolectric.buildActivity(SongDetailActivity.class, intent).setup();
        SongDetailActivity activity = controller.get();
        ViewGroup masthead = (ViewGroup) activity.findViewById(R.id.advMastheadContainer);
        ViewGroup rectangle = (ViewGroup) activity.findViewById(R.id.advBigRectangleContainer);
        // Both slots must hold a PublisherAdView before their unit ids and sizes are read.
        host.waitUntil("the adverts", Duration.ofSeconds(20), () -> adView(masthead) != null && adView(rectangle) != null);

        assertEquals("/1234/garsatix/masthead", adView(masthead).getAdUnitId());
        assertArrayEquals(new AdSize[]{new AdSize(320, 50)}, adView(masthead).getAdSizes());
        assertEquals("/1234/garsatix/rectangle", adView(rectangle).getAdUnitId());
        // The rectangle accepts two sizes, 300x250 and 320x250, while the masthead accepts one.
        assertArrayEquals(new AdSize[]{new AdSize(300, 250), new AdSize(320, 250)}, adView(rectangle).getAdSizes());
        // hidden until the ad is there
        assertFalse(adView(rectangle).isShown());
        // Calling onAdLoaded directly is enough to make the rectangle shown.
        adView(rectangle).getAdListener().onAdLoaded();
        assertTrue(adView(rectangle).isShown());
        controller.pause().stop().destroy();
    }

    /**
     * The Google ad view in an advert slot, or null
     */
    private static PublisherAdView adView(View view) {
        // Depth-first: the view itself is checked first, then each child subtree in order, and the
        // first match is returned.
        if (view instanceof PublisherAdView) {
            return (PublisherAdView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PublisherAdView found = adView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
