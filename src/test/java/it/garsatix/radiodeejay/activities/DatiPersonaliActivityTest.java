/*
 * Drives the personal-data form under Robolectric. The first test reaches it from the settings
 * section of FirstLevelActivity and checks that its privacy link opens WebViewDetailActivity on a
 * page that answers HTTP 200. It then fills and submits the form, and reads the saved values back
 * through Utilities and through a fresh form. The second test submits missing or wrong input and
 * expects field errors, the +39 prefix on numbers without a plus sign, and a dialog instead of a
 * save while the consent switch is off.
 */
package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.utils.Utilities;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J1 personal data and consent: from the settings, the form that stores phone and e-mail for the
 * chat, its checks, and the privacy page.
 */
@RunWith(AppTestRunner.class)
public class DatiPersonaliActivityTest {

    /**
     * Rule whose waitUntil and visibleTexts calls the tests below rely on.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Depth-first search for the first WebView, checking a view itself before its children, in
     * order. It returns null when the tree holds none, and the caller passes the result to
     * shadowOf unchecked.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theSettingsOpenTheFormWhichShowsThePrivacyPageAndSavesTheData() throws Exception {
        // The fragment_id extra IMPOSTAZIONI opens the home activity directly on its settings
        // section, where the personal-data entry is.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FirstLevelActivity.class).putExtra("fragment_id", "IMPOSTAZIONI");
        ActivityController<FirstLevelActivity> home = Robolectric.buildActivity(FirstLevelActivity.class, start).setup();
        // The settings content can arrive after setup, so the test waits up to twenty seconds for
        // the entry view before clicking it.
        host.waitUntil("the settings", Duration.ofSeconds(20), () -> home.get().findViewById(R.id.tv_dati_personali) != null);
        home.get().findViewById(R.id.tv_dati_personali).performClick();
        // Robolectric does not start activities by itself: the click only records the intent. The
        // intent is checked here and then reused to build the form with the same extras.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DatiPersonaliActivity.class.getName(), next.getComponent().getClassName());
        // The home screen is paused and stopped but not destroyed, leaving it behind the form.
        home.pause().stop();

        ActivityController<DatiPersonaliActivity> controller = Robolectric.buildActivity(DatiPersonaliActivity.class, next).setup();
        DatiPersonaliActivity activity = controller.get();
        // The first visible text of the form is taken as its title.
        assertEquals("DATI PERSONALI", AppHost.visibleTexts(activity.getWindow().getDecorView()).get(0));

        // the privacy page, in the in-app browser, from the server stand-in
        activity.findViewById(R.id.privacy_label).performClick();
        // The privacy link's recorded intent builds the in-app browser. The URL its WebView last
        // loaded must lie under the garsatix.server address, and a real request to that URL must
        // get 200, so the page exists on that server.
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        ActivityController<WebViewDetailActivity> browser = Robolectric.buildActivity(WebViewDetailActivity.class, privacy).setup();
        String url = shadowOf(webView(browser.get().getWindow().getDecorView())).getLastLoadedUrl();
        assertEquals(System.getProperty("garsatix.server") + "/www.radio.example/privacy/privacy-app-android/", url);
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        browser.pause().stop().destroy();

        ((EditText) activity.findViewById(R.id.permission_edittext_phone)).setText("333 1234567");
        ((EditText) activity.findViewById(R.id.permission_edittext_email)).setText("mario@rossi.it");
        ((SwitchCompat) activity.findViewById(R.id.permission_privacy)).setChecked(true);
        // With a valid number, a valid address and the switch on, submit stores 333 1234567 as
        // +39333 1234567, with the space kept. It also stores the mail, records the consent and
        // finishes the form.
        activity.findViewById(R.id.permission_submit).performClick();
        assertEquals("+39333 1234567", Utilities.getChatPreferenceTelephone(activity));
        assertEquals("mario@rossi.it", Utilities.getChatPreferenceMail(activity));
        assertTrue(Utilities.isUserGrantedForChat(activity));
        assertTrue(activity.isFinishing());
        // Running the main looper's pending tasks lets the finish and any posted work complete
        // before the controller is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();

        // shown again, the form holds the data and the consent
        controller = Robolectric.buildActivity(DatiPersonaliActivity.class).setup();
        // A form built with no intent reads the stored number and the stored consent back into its
        // fields.
        assertEquals("+39333 1234567", ((EditText) controller.get().findViewById(R.id.permission_edittext_phone)).getText().toString());
        assertTrue(((SwitchCompat) controller.get().findViewById(R.id.permission_privacy)).isChecked());
        controller.pause().stop().destroy();
    }

    @Test
    public void theFormRefusesEmptyOrWrongFieldsAndAMissingConsent() throws Exception {
        // Built with no intent, since the form needs no extras.
        ActivityController<DatiPersonaliActivity> controller = Robolectric.buildActivity(DatiPersonaliActivity.class).setup();
        DatiPersonaliActivity activity = controller.get();
        EditText phone = (EditText) activity.findViewById(R.id.permission_edittext_phone);
        EditText email = (EditText) activity.findViewById(R.id.permission_edittext_email);
        View submit = activity.findViewById(R.id.permission_submit);

        // Submitting the untouched form marks both fields as required.
        submit.performClick();
        assertEquals("Campo obbligatorio", phone.getError().toString());
        assertEquals("Campo obbligatorio", email.getError().toString());

        // a number without "+" gets +39; too short, too long or with letters it is refused
        String[][] phones = {{"12345", "+3912345"}, {"33312345678901234", "+3933312345678901234"}, {"333abc4567", "+39333abc4567"}};
        // Each pair holds the typed number and the text the field shows after submit. For example,
        // 12345 becomes +3912345, so the prefix is written into the field even when the number is
        // refused. The address mario.rossi@, with nothing after the @, is refused on every round.
        for (String[] wrong : phones) {
            phone.setText(wrong[0]);
            email.setText("mario.rossi@");
            submit.performClick();
            assertEquals(wrong[1], phone.getText().toString());
            assertEquals("Numero di telefono non valido", phone.getError().toString());
            assertEquals("Indirizzo email non valido", email.getError().toString());
        }

        // a number with its own country code is kept as it is; without the consent nothing is saved
        phone.setText("+41 79 123 45 67");
        email.setText("mario@rossi.it");
        // This submit clears the errors left by the loop, because both fields now pass.
        submit.performClick();
        assertEquals("+41 79 123 45 67", phone.getText().toString());
        assertNull(phone.getError());
        assertNull(email.getError());
        // With valid fields but the switch off, the latest dialog carries the consent message,
        // nothing is granted and the form stays open.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Per continuare devi accettare l'informativa sulla privacy.", shadowOf(dialog).getMessage().toString());
        assertFalse(Utilities.isUserGrantedForChat(activity));
        assertFalse(activity.isFinishing());

        ((SwitchCompat) activity.findViewById(R.id.permission_privacy)).setChecked(true);
        submit.performClick();
        // With the switch turned on, the same submit saves the foreign number unchanged.
        assertEquals("+41 79 123 45 67", Utilities.getChatPreferenceTelephone(activity));
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }
}
