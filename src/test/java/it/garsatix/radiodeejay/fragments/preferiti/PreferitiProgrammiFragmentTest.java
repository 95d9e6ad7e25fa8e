package it.garsatix.radiodeejay.fragments.preferiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.activities.ProgramDetailActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/**
 * G1: a program added to the favourites from the replays' menu is stored, sent to the server as
 * the device's preference and listed in Preferiti, tab Programmi, where it opens its detail and
 * its menu removes it.
 */
@RunWith(AppTestRunner.class)
public class PreferitiProgrammiFragmentTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void addFromReplaysListOpenAndRemove() throws Exception {
        ActivityController<FirstLevelActivity> programmi = Screens.section("PROGRAMMI", 0);
        android.view.View row = Screens.waitRow(host, programmi.get(), R.id.programmi_riascolta_list, "CLASSIFICA GARSATIX");
        Screens.menu(host, row, R.id.iv_options, "Aggiungi ai preferiti");
        host.waitUntil("the server to know the favourite", Screens.WAIT, () -> Screens.serverPreferences().contains("\"107\""));
        assertEquals("Classifica Garsatix", GarsatixApplication.getOrmHelper().getFavProgramById("107").title);
        programmi.pause().stop().destroy();

        ActivityController<FirstLevelActivity> preferiti = Screens.section("PREFERITI", 2);
        FirstLevelActivity activity = preferiti.get();
        row = Screens.waitRow(host, activity, R.id.programmi_preferiti_list, "CLASSIFICA GARSATIX");
        Screens.tap(row);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgramDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("107", ((FavProgram) detail.getSerializableExtra("fav_program")).id);

        Screens.menu(host, row, R.id.iv_options, "Rimuovi dai preferiti");
        host.waitUntil("the server to forget the favourite", Screens.WAIT, () -> !Screens.serverPreferences().contains("\"107\""));
        host.waitUntil("the empty list", Screens.WAIT, () -> Screens.visible(activity, "Nessun contenuto salvato"));
        assertNull(GarsatixApplication.getOrmHelper().getFavProgramById("107"));
        assertNull(Screens.row(activity, R.id.programmi_preferiti_list, "CLASSIFICA GARSATIX"));
        preferiti.pause().stop().destroy();
    }
}
