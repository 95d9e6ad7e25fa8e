/*
 * Shows a GestioneSvegliaFragment in the content frame under the upper-cased alarm title.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.impostazioni.GestioneSvegliaFragment;

public class GestioneSvegliaActivity extends BaseNoDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GestioneSvegliaFragment fragment = GestioneSvegliaFragment.newInstance();

        // Replaces the frame on every onCreate, recreation included, so any restored fragment
        // gives way to a new instance.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        setDefaultToolbarTitle(getString(R.string.title_sveglia).toUpperCase());

    }
}
