/*
 * Shows a PermissionFragment in the content frame under an upper-cased title, and closes the
 * screen when an OptionSendContentEvent of type ACCEPT_BUTTON_PRESSED reaches the Otto subscriber;
 * every other event type falls through the switch unhandled.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.events.OptionSendContentEvent;
import it.garsatix.radiodeejay.fragments.PermissionFragment;

public class DatiPersonaliActivity extends BaseNoDrawerActivity {

    @Subscribe
    public void listenSendContentEvent(final OptionSendContentEvent event) {
        switch (event.type) {
            case ACCEPT_BUTTON_PRESSED:
                // Accepting ends this screen and returns to whatever started it.
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PermissionFragment fragment = PermissionFragment.newInstance();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        setDefaultToolbarTitle(getString(R.string.impostazioni_dati_personali).toUpperCase());

    }
}
