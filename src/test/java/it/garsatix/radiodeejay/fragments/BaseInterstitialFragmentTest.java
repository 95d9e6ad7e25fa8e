/*
 * Drives FirstLevelActivity opened on the PROGRAMMI section and checks the interstitial that
 * covers it. The interstitial is a DetailAdvInterstitialWebFragment in the interstitial frame,
 * shown while the tabs are hidden and removed when the section comes back. The exposure cap kept
 * by GarsatixApplication decides whether an answer becomes a shown fragment. A value of -1 lets
 * the answer's cap apply, and 0 means used up. Some paths are run through the real lifecycle,
 * others by calling the section's AdvInterstitialRequestListener directly.
 */
package it.garsatix.radiodeejay.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.activities.WebViewDetailActivity;
import it.garsatix.radiodeejay.fragments.adv.DetailAdvInterstitialWebFragment;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.adv.AdvInterstitial;
import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigItem;
import it.garsatix.radiodeejay.player.PlayerLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * K1: a section's HTML interstitial from the ad server stand-in (the plain remote config has no
 * Google interstitial unit), within the exposure cap.
 */
@RunWith(AppTestRunner.class)
public class BaseInterstitialFragmentTest {

    /**
     * Each test below waits on it through host.waitUntil with its own timeout.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * setup() takes the activity through create, start and resume, so the section's ad request
     * starts before the test looks.
     */
    private static ActivityController<FirstLevelActivity> openProgrammi() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class).putExtra("fragment_id", "PROGRAMMI");
        return Robolectric.buildActivity(FirstLevelActivity.class, intent).setup();
    }

    /**
     * The list is rebuilt on every call, so its size tells how many interstitial fragments have
     * been added so far.
     */
    private static List<DetailAdvInterstitialWebFragment> interstitials(FirstLevelActivity activity) {
        List<DetailAdvInterstitialWebFragment> found = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DetailAdvInterstitialWebFragment) {
                found.add((DetailAdvInterstitialWebFragment) f);
            }
        }
        return found;
    }

    /**
     * Visible tabs mean the section itself is on screen; while an interstitial is up they are not.
     */
    private static boolean contentShown(FirstLevelActivity activity) {
        return activity.findViewById(R.id.tabs).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theSectionShowsTheInterstitialATapOpensTheBrowserAndComingBackShowsTheSection() throws Exception {
        // -1 makes the next answer's own cap apply.
        GarsatixApplication.setAdvExposureCap(-1);
        ActivityController<FirstLevelActivity> controller = openProgrammi();
        FirstLevelActivity activity = controller.get();
        // Waiting for the drawable as well as the fragment makes sure the image has loaded, not
        // just the layout.
        host.waitUntil("the interstitial's image", Duration.ofSeconds(20), () -> interstitials(activity).size() == 1
                && ((ImageView) interstitials(activity).get(0).getView().findViewById(R.id.adv_image)).getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.interstitialFrameLayout).getVisibility());
        // After the first show, the cap left is the answer's cap minus one.
        assertEquals(2, GarsatixApplication.getAdvExposureCap());
        assertTrue(!contentShown(activity));

        // A tap on the fragment's root view starts WebViewDetailActivity. The URL is matched by
        // suffix only, because its start comes from the server property.
        interstitials(activity).get(0).getView().performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewDetailActivity.class.getName(), browser.getComponent().getClassName());
        String url = browser.getStringExtra("webview_url");
        assertTrue(url, url.endsWith("/www.station.example/promo/biglietti-concerti/"));

        // Pause, stop, restart and resume stand for coming back from the browser. Only after this
        // does the section show and the frame become GONE.
        controller.pause().stop().restart().resume();
        host.waitUntil("the section", Duration.ofSeconds(5), () -> contentShown(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.interstitialFrameLayout).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void theExposureCapCountsTheShowsAndThenLetsTheContentIn() throws Exception {
        // used up: no request, the content at once
        GarsatixApplication.setAdvExposureCap(0);
        // With the cap at 0, no request is made and no fragment is added, so the section shows
        // within five seconds.
        ActivityController<FirstLevelActivity> controller = openProgrammi();
        FirstLevelActivity activity = controller.get();
        host.waitUntil("the section", Duration.ofSeconds(5), () -> contentShown(activity));
        assertEquals(0, interstitials(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.interstitialFrameLayout).getVisibility());

        // not known yet: the ad server's cap, less the show
        BaseInterstitialFragment section = (BaseInterstitialFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The inner class is built on the section instance, so its callbacks act on that fragment
        // and the test can feed answers without the network.
        BaseInterstitialFragment.AdvInterstitialRequestListener listener = section.new AdvInterstitialRequestListener();
        GarsatixApplication.setAdvExposureCap(-1);
        // The advert's cap is 2 and the stored cap is -1, so the first answer leaves 2 − 1 = 1.
        // The second answer then counts 1 down to 0. Each accepted answer adds one fragment.
        listener.onRequestSuccess(advert());
        assertEquals(1, GarsatixApplication.getAdvExposureCap());
        listener.onRequestSuccess(advert());
        assertEquals(0, GarsatixApplication.getAdvExposureCap());
        // The listener's fragment commits are pending until executed, so the count would lag
        // without this call.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(2, interstitials(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.interstitialFrameLayout).getVisibility());

        // past the cap: not shown
        AdvInterstitial third = advert();
        // With the cap at 0 the answer is marked isFake and no fragment is added. The cap stays at
        // 0 instead of going negative.
        listener.onRequestSuccess(third);
        assertTrue(third.isFake);
        assertEquals(0, GarsatixApplication.getAdvExposureCap());
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(2, interstitials(activity).size());
        controller.pause().stop().destroy();
        // Puts the cap back at -1 so it is not left used up.
        GarsatixApplication.setAdvExposureCap(-1);
    }

    @Test
    public void aNullAnswerLetsTheContentInAndNoRemoteConfigAsksTheInterstitialsOwnUrl() throws Exception {
        GarsatixApplication.setAdvExposureCap(-1);
        ActivityController<FirstLevelActivity> controller = openProgrammi();
        FirstLevelActivity activity = controller.get();
        host.waitUntil("the interstitial", Duration.ofSeconds(20), () -> interstitials(activity).size() == 1);
        assertTrue(!contentShown(activity));
        BaseInterstitialFragment section = (BaseInterstitialFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        BaseInterstitialFragment.AdvInterstitialRequestListener listener = section.new AdvInterstitialRequestListener();
        // A null answer lets the section in, but only after 300 ms are advanced on PlayerLog's
        // clock.
        listener.onRequestSuccess(null);
        PlayerLog.advance(Duration.ofMillis(300));
        assertTrue(contentShown(activity));

        // The private remote config is read by reflection and set to null only for the not-found
        // callback, then put back at once. The callback thus takes its no-config path, which loads
        // a second interstitial by itself.
        Field config = GarsatixApplication.class.getDeclaredField("mRemoteConfig");
        config.setAccessible(true);
        RemoteConfigItem loaded = (RemoteConfigItem) config.get(GarsatixApplication.getInstance());
        config.set(GarsatixApplication.getInstance(), null);
        listener.onRequestNotFound();
        config.set(GarsatixApplication.getInstance(), loaded);
        host.waitUntil("the second interstitial", Duration.ofSeconds(20), () -> interstitials(activity).size() == 2);
        controller.pause().stop().destroy();
        GarsatixApplication.setAdvExposureCap(-1);
    }

    /**
     * Cap 2 and exposure time 5, with the image served under the garsatix.server property. isFake
     * is left at its default.
     */
    private static AdvInterstitial advert() {
        AdvInterstitial advert = new AdvInterstitial();
        advert.exposure_cap = 2;
        advert.exposure_time = 5;
        advert.imageURL = System.getProperty("garsatix.server") + "/media/img/adv-biglietti-concerti-320x480.png";
        return advert;
    }
}
