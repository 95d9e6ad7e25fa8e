/*
 * Shows a GestioneNotificheFragment in the content frame under the upper-cased notifications
 * settings title.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.impostazioni.GestioneNotificheFragment;

public class GestioneNotificheActivity extends BaseNoDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GestioneNotificheFragment fragment = GestioneNotificheFragment.newInstance();

        // Replaces the frame on every onCreate, recreation included, so any restored fragment
        // gives way to a new instance.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        setDefaultToolbarTitle(getString(R.string.impostazioni_notifiche).toUpperCase());

    }
}
