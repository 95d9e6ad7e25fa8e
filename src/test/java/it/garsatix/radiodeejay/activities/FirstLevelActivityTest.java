package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A1: the app opens on On Air, and the drawer's entries open their sections.
 */
@RunWith(AppTestRunner.class)
public class FirstLevelActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void opensOnAirAndTheDrawerOpensEachSection() throws Exception {
        ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        FirstLevelActivity activity = controller.get();
        TextView title = (TextView) activity.findViewById(R.id.toolbar_title_tv);
        host.waitUntil("the program on air", Duration.ofSeconds(20),
                () -> AppHost.visibleTexts(activity.getWindow().getDecorView()).contains("BRANO IN ONDA"));
        assertEquals("ON AIR", title.getText().toString());

        int[] entries = {R.id.tv_menu_programmi, R.id.tv_menu_preferiti, R.id.tv_menu_wh, R.id.tv_menu_impostazioni};
        String[] titles = {"PROGRAMMI", "PREFERITI", "WHAT'S HOT", "IMPOSTAZIONI"};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(FirstLevelActivity.class.getName(), next.getComponent().getClassName());
            controller.pause().newIntent(next).resume();
            String expected = titles[i];
            host.waitUntil("the section " + expected, Duration.ofSeconds(10),
                    () -> title.getText().toString().equals(expected));
        }
        assertTrue(AppHost.visibleTexts(activity.getWindow().getDecorView()).size() > 1);
        controller.pause().stop().destroy();
    }
}
