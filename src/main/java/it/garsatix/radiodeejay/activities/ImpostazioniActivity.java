/*
 * Drawer screen that shows an ImpostazioniFragment in the content frame under the upper-cased
 * settings title.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.impostazioni.ImpostazioniFragment;

public class ImpostazioniActivity extends BaseDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImpostazioniFragment fragment = ImpostazioniFragment.newInstance();

        // Runs on every onCreate, so after recreation a new fragment replaces the restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        setDefaultToolbarTitle(getString(R.string.title_impostazioni).toUpperCase());

    }

}
