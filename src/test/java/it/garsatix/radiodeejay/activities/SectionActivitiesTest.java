/*
 * Starts ProgrammiActivity and ImpostazioniActivity directly, with no extras, and waits through
 * the AppHost rule until one marker text is visible. It then checks the toolbar title and a set of
 * labels on the screen. Each test ends by pausing, stopping and destroying its activity.
 */
package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The section screens that the drawer does not use open on their own, as the start command
 * starts them, and show their section as the drawer's sections do.
 */
@RunWith(AppTestRunner.class)
public class SectionActivitiesTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void programmiActivityShowsTheProgramsWithTheirTabs() throws Exception {
        // setup() runs the create, start and resume steps, but the tab labels come later, so the
        // texts are read only after the wait below.
        ActivityController<ProgrammiActivity> controller = Robolectric.buildActivity(ProgrammiActivity.class).setup();
        Activity activity = controller.get();
        // Only "Palinsesto" is waited for, so the check assumes the other tab labels are visible
        // by the time it is.
        host.waitUntil("the tabs", Duration.ofSeconds(20),
                () -> AppHost.visibleTexts(activity.getWindow().getDecorView()).contains("Palinsesto"));
        // A fresh snapshot is taken after the wait; passing it as the assertion message prints
        // every visible text if a label is missing.
        List<String> texts = AppHost.visibleTexts(activity.getWindow().getDecorView());
        assertEquals("PROGRAMMI", ((TextView) activity.findViewById(R.id.toolbar_title_tv)).getText().toString());
        assertTrue(texts.toString(), texts.containsAll(List.of("Riascolta", "50 Podcast", "Palinsesto")));
        controller.pause().stop().destroy();
    }

    @Test
    public void impostazioniActivityShowsTheSettings() throws Exception {
        ActivityController<ImpostazioniActivity> controller = Robolectric.buildActivity(ImpostazioniActivity.class).setup();
        Activity activity = controller.get();
        // The settings wait is 10 seconds, against 20 for the programs, and again keys on a single
        // label.
        host.waitUntil("the settings", Duration.ofSeconds(10),
                () -> AppHost.visibleTexts(activity.getWindow().getDecorView()).contains("Riproduzione automatica"));
        List<String> texts = AppHost.visibleTexts(activity.getWindow().getDecorView());
        assertEquals("IMPOSTAZIONI", ((TextView) activity.findViewById(R.id.toolbar_title_tv)).getText().toString());
        assertTrue(texts.toString(), texts.containsAll(List.of("Notifiche", "Sveglia", "Dati personali")));
        controller.pause().stop().destroy();
    }
}
