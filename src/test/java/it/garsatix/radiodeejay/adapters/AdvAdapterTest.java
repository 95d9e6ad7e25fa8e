/*
 * Exercises the ad slots with the remote config that has no Google units. With the exposure cap
 * set to 0, it opens the chart page in FirstLevelActivity and reads the HTML in the first row's
 * web view. It then follows one of that HTML's links and opens the song detail from the second row
 * to read its masthead and big rectangle. A second test calls AdvAdapter's static builders for the
 * publisher ad request and the custom params. It checks their targeting keys before and after
 * private fields of GarsatixApplication are set by reflection.
 */
package it.garsatix.radiodeejay.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.activities.SongDetailActivity;
import it.garsatix.radiodeejay.activities.WebViewDetailActivity;
import it.garsatix.radiodeejay.fragments.whatshot.WhatsHotFragment;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.utils.FragmentResolver;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * K2 with the plain remote config (no Google units): the ad server's HTML in the list rows and in
 * the detail screens' slots; and the targeting of the Google units.
 */
@RunWith(AppTestRunner.class)
public class AdvAdapterTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The HTML loaded in the advert slot's web view, or null
     */
    private static String advert(View view) {
        // WebView is itself a ViewGroup, so this check must come before the one below. It returns
        // only the data of the last loadDataWithBaseURL call, and null for a web view never loaded
        // that way.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? null : shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order, and the first web view holding HTML is
            // returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = advert(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theChartAndTheSongDetailShowTheAdServersMastheadAndRectangle() throws Exception {
        // The exposure cap is 0 for the duration of this test and is set to -1 at its end.
        GarsatixApplication.setAdvExposureCap(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class);
        // WHATS_HOT picks the section, and selected_page carries the ordinal of the FIFTYSONGS
        // page inside it.
        FragmentResolver.Type.writeToIntent(intent, FragmentResolver.Type.WHATS_HOT);
        intent.putExtra("selected_page", WhatsHotFragment.SelectedPage.FIFTYSONGS.ordinal());
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class, intent).setup();
        FirstLevelActivity activity = controller.get();
        host.waitUntil("the chart", Duration.ofSeconds(20), () -> {
            ListView list = (ListView) activity.findViewById(R.id.fifty_song_list);
            // More than one child means row 0, the advert, plus at least one song row are laid
            // out.
            return list != null && list.isShown() && list.getChildCount() > 1;
        });
        ListView list = (ListView) activity.findViewById(R.id.fifty_song_list);
        String masthead = advert(list.getChildAt(0));
        assertTrue(masthead, masthead.startsWith("<div class=\"adv adv-masthead\">"));
        assertTrue(masthead, masthead.contains("/media/img/adv-gelateria-polare-320x50.png"));

        // a link of the advert opens in the in-app browser
        WebView web = (WebView) list.getChildAt(0).findViewById(R.id.web_view);
        // Because the leading .* is greedy, this captures the last href in the HTML. For example,
        // a line holding href="a" then href="b" gives b. Since . does not match newlines, the
        // markup must be on one line to be reduced to the bare link.
        String link = masthead.replaceAll(".*href=\"([^\"]*)\".*", "$1");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewDetailActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(link, browser.getStringExtra("webview_url"));

        // Position 1 is the first song row, just below the advert row.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The chart is paused and stopped, as when another screen covers it; it is destroyed only
        // after the song screen.
        controller.pause().stop();
        ActivityController<SongDetailActivity> song = Robolectric.buildActivity(SongDetailActivity.class, detail).setup();
        Activity songActivity = song.get();
        // Both slots fill asynchronously, so the wait ends only when each holds HTML.
        host.waitUntil("the adverts", Duration.ofSeconds(20), () -> advert(songActivity.findViewById(R.id.advMastheadContainer)) != null
                && advert(songActivity.findViewById(R.id.advBigRectangleContainer)) != null);
        String top = advert(songActivity.findViewById(R.id.advMastheadContainer));
        assertTrue(top, top.startsWith("<div class=\"adv adv-masthead\">") && top.contains("-320x50.png"));
        String rectangle = advert(songActivity.findViewById(R.id.advBigRectangleContainer));
        assertTrue(rectangle, rectangle.startsWith("<div class=\"adv adv-bigRectangle\">") && rectangle.contains("-300x250.png"));
        song.pause().stop().destroy();
        controller.destroy();
        GarsatixApplication.setAdvExposureCap(-1);
    }

    @Test
    public void googleUnitsAreTargetedWithTheSectionAndOnceKnownTheKruxSegmentsAndTheAdvertisingId() throws Exception {
        // The params string has the form key=value. Before the segments and id are set, the
        // targeting carries the sezione key alone, hence the size of 1.
        Bundle section = AdvAdapter.getPublisherAdRequest(null, "sezione=musica_testo").getCustomTargeting();
        assertEquals("musica_testo", section.getString("sezione"));
        assertEquals(1, section.size());
        assertEquals(1, AdvAdapter.getCustomParamsDictionary("sezione=musica_testo").size());

        // what the Krux SDK and Play services give on a device
        Field segments = GarsatixApplication.class.getDeclaredField("mKruxSegments");
        // mKruxSegments is set on the application instance, while idfa is static and is set with a
        // null target.
        segments.setAccessible(true);
        segments.set(GarsatixApplication.getInstance(), "seg1,seg2");
        Field idfa = GarsatixApplication.class.getDeclaredField("idfa");
        idfa.setAccessible(true);
        idfa.set(null, "38400000-8cf0-11bd-b23e-10b96e40000d");
        try {
            // The ad request and the params dictionary must carry the same three keys: ksg, kuid
            // and sezione.
            for (Bundle targeting : new Bundle[]{AdvAdapter.getPublisherAdRequest(null, "sezione=musica_testo").getCustomTargeting(),
                    AdvAdapter.getCustomParamsDictionary("sezione=musica_testo")}) {
                assertEquals("seg1,seg2", targeting.getString("ksg"));
                assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", targeting.getString("kuid"));
                assertEquals("musica_testo", targeting.getString("sezione"));
            }
            // With null params, no sezione key is added.
            assertFalse(AdvAdapter.getPublisherAdRequest(null, null).getCustomTargeting().containsKey("sezione"));
        } finally {
            // idfa is static and would survive into later tests, so it is cleared even when an
            // assertion fails.
            idfa.set(null, null);
        }
    }
}
