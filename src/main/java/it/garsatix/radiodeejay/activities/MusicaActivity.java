/*
 * Drawer screen that shows a MusicaFragment in the content frame under the upper-cased music
 * title.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.musica.MusicaFragment;

public class MusicaActivity extends BaseDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MusicaFragment fragment = MusicaFragment.newInstance();

        // Runs on every onCreate, so after recreation a new fragment replaces the restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        setDefaultToolbarTitle(getString(R.string.title_musica).toUpperCase());

    }

}
