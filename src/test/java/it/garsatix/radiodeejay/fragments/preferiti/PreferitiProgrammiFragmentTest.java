/*
 * Tests favourite programs from two entry points. The first test adds program 107 through the row
 * menu of the replays tab and waits until the server's preference list for this device holds its
 * quoted id. It then checks the ORM store and opens PREFERITI on page 2, where the row opens
 * ProgramDetailActivity and its menu removes the program on the server and locally. The second
 * test stores program 102 directly, opens its detail as if from Preferiti, and toggles it off and
 * back on through the detail's option menu.
 */
package it.garsatix.radiodeejay.fragments.preferiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.activities.ProgramDetailActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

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
        View row = Screens.waitRow(host, programmi.get(), R.id.programmi_riascolta_list, "CLASSIFICA GARSATIX");
        Screens.menu(host, row, R.id.iv_options, "Aggiungi ai preferiti");
        // Screens.serverPreferences returns the raw body for this device's id; the id is matched
        // with its quotes, so "1070" in the body would not count as "107".
        host.waitUntil("the server to know the favourite", Screens.WAIT, () -> Screens.serverPreferences().contains("\"107\""));
        // The row shows the title in upper case, but the stored title keeps its original case.
        assertEquals("Classifica Garsatix", GarsatixApplication.getOrmHelper().getFavProgramById("107").title);
        programmi.pause().stop().destroy();

        ActivityController<FirstLevelActivity> preferiti = Screens.section("PREFERITI", 2);
        FirstLevelActivity activity = preferiti.get();
        row = Screens.waitRow(host, activity, R.id.programmi_preferiti_list, "CLASSIFICA GARSATIX");
        Screens.tap(row);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgramDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("107", ((FavProgram) detail.getSerializableExtra("fav_program")).id);

        // The parent is taken before removal, while the row still exists, for waitEmpty.
        View list = (View) row.getParent();
        Screens.menu(host, row, R.id.iv_options, "Rimuovi dai preferiti");
        // Both sides are checked: first the server forgets the id, then the list shows its empty
        // view and the local store returns null.
        host.waitUntil("the server to forget the favourite", Screens.WAIT, () -> !Screens.serverPreferences().contains("\"107\""));
        Screens.waitEmpty(host, list);
        assertNull(GarsatixApplication.getOrmHelper().getFavProgramById("107"));
        preferiti.pause().stop().destroy();
    }

    @Test
    public void theDetailOpenedFromPreferitiRemovesAndAddsItBack() throws Exception {
        // Stored straight through the ORM helper, bypassing the UI and the server. The first
        // server check is therefore only that 102 is absent after removal.
        FavProgram saved = FavProgram.newInstance("102", "Mattina in Onda", new HashMap<String, String>(), "");
        GarsatixApplication.getOrmHelper().addFavProgram(saved);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramDetailActivity.class);
        intent.putExtra("fav_program", saved);
        // With sender PREFERITI and the program already stored, the first menu is expected to
        // offer removal.
        intent.putExtra("program_Sender", ProgramDetailActivity.SENDER.PREFERITI);
        ActivityController<ProgramDetailActivity> detail = Robolectric.buildActivity(ProgramDetailActivity.class, intent).setup();
        View option = detail.get().findViewById(R.id.iv_option_programma);

        // The latest popup is noted before each click, so pick waits for the menu this click
        // opens.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        option.performClick();
        Screens.pick(host, before, "Rimuovi il programma dai preferiti");
        host.waitUntil("the server to forget it", Screens.WAIT, () -> !Screens.serverPreferences().contains("\"102\""));
        assertNull(GarsatixApplication.getOrmHelper().getFavProgramById("102"));

        // The same option view is clicked again; now that the program is gone, the entry to pick
        // is the one that adds it.
        before = ShadowPopupMenu.getLatestPopupMenu();
        option.performClick();
        Screens.pick(host, before, "Aggiungi il programma ai preferiti");
        host.waitUntil("the server to know it", Screens.WAIT, () -> Screens.serverPreferences().contains("\"102\""));
        assertEquals("Mattina in Onda", GarsatixApplication.getOrmHelper().getFavProgramById("102").title);
        detail.pause().stop().destroy();
    }
}
