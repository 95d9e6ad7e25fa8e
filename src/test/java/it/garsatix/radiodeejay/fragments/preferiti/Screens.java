package it.garsatix.radiodeejay.fragments.preferiti;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * What the tests of the favourites do as a user: open a section on a tab, find a row by its text in
 * a list, open its ⋮ menu and pick an entry, read the server stand-in's state.
 */
public final class Screens {

    /**
     * One minute for each wait, as lists fill from the network and downloads run in the
     * background.
     */
    static final Duration WAIT = Duration.ofSeconds(60);

    private Screens() {
    }

    /**
     * FirstLevelActivity on a section and a tab of it
     */
    static ActivityController<FirstLevelActivity> section(String fragmentId, int page) {
        // fragment_id picks the drawer section, selected_page the tab index.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class);
        intent.putExtra("fragment_id", fragmentId);
        intent.putExtra("selected_page", page);
        return Robolectric.buildActivity(FirstLevelActivity.class, intent).setup();
    }

    /**
     * The row of the visible list with this id whose texts include the text, or null
     */
    static View row(Activity activity, int listId, String text) {
        return row(activity.getWindow().getDecorView(), listId, text);
    }

    private static View row(View view, int listId, String text) {
        // Hidden subtrees are skipped, so a list with the same id in a page not shown never
        // matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only the children laid out now are searched; a row scrolled out of view is not found.
        if (view.getId() == listId && view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                // The first matching row wins.
                if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        // An AdapterView is also a ViewGroup, so lists with another id are searched through as
        // well.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), listId, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the row, as the list's adapter fills it
     */
    static View waitRow(AppHost host, Activity activity, int listId, String text) throws Exception {
        host.waitUntil("a row with " + text, WAIT, () -> row(activity, listId, text) != null);
        // Looked up again after the wait, since the condition's result is not kept.
        return row(activity, listId, text);
    }

    /**
     * Taps the row as its list's item click does
     */
    static void tap(View row) {
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // The position and the id come from the list itself, so headers and separators ahead of
        // the row are counted.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Taps the ⋮ of the row (the view with this id), waits for the popup and picks the entry
     */
    static void menu(AppHost host, View row, int optionId, String entry) throws Exception {
        // Taken before the click, so the wait recognises the new popup and not an earlier one.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        row.findViewById(optionId).performClick();
        pick(host, before, entry);
    }

    /**
     * Picks an entry of the popup menu shown after the one given
     */
    static void pick(AppHost host, PopupMenu before, String entry) throws Exception {
        host.waitUntil("the menu", WAIT, () -> ShadowPopupMenu.getLatestPopupMenu() != before);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        MenuItem item = null;
        StringBuilder titles = new StringBuilder();
        // All titles are gathered for the failure message; if two entries share the title, the
        // last one is picked.
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append("; ");
            if (entry.equals(menu.getItem(i).getTitle().toString())) {
                item = menu.getItem(i);
            }
        }
        assertNotNull(entry + " not among " + titles, item);
        // The popup's own listener gets the item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /**
     * Taps the ⋮ button, waits for its menu and picks the item
     */
    public static PopupMenu choose(AppHost host, View button, OptionItemType item) throws Exception {
        PopupMenu previous = ShadowPopupMenu.getLatestPopupMenu();
        button.performClick();
        host.waitUntil("the menu", WAIT, () -> ShadowPopupMenu.getLatestPopupMenu() != previous);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(item + " offered", menu.getMenu().findItem(OptionItemType.typeId(item)));
        // Unlike pick, this finds the item by its type's id and runs it through the menu. The
        // popup is returned so callers can check its other items.
        menu.getMenu().performIdentifierAction(OptionItemType.typeId(item), 0);
        return menu;
    }

    /**
     * The server stand-in's list of the programs this device wants notifications for
     */
    static String serverPreferences() {
        try {
            // The base URL comes from the garsatix.server property; the device id selects this
            // device's list.
            String url = System.getProperty("garsatix.server") + "/json/preferences?uuid=" + GarsatixApplication.getInstance().deviceId;
            try (InputStream in = new URL(url).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Failures become unchecked so waitUntil conditions can call this.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the list (a row's parent, taken while the row showed) shows no row and its page
     * shows its empty view
     */
    static void waitEmpty(AppHost host, View list) throws Exception {
        // no_data_found is looked up in the list's parent, the page that holds both.
        View empty = ((View) list.getParent()).findViewById(R.id.no_data_found);
        // Both must hold: no rows left and the empty view shown.
        host.waitUntil("the list to empty", WAIT, () -> ((ViewGroup) list).getChildCount() == 0 && empty.getVisibility() == View.VISIBLE);
    }

    static boolean visible(Activity activity, String text) {
        return AppHost.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
