/*
 * Shows a PhotoGalleryFragment built from the list passed in the intent under GALLERY_KEY, on the
 * accent background with a translucent toolbar, no toolbar shadow and no mini player.
 * SAVED_STATE_KEY, written to every saved state, stops a recreated activity from replacing the
 * fragment the system restores.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.PhotoGalleryFragment;

import java.util.ArrayList;

public class PhotoGalleryActivity extends BaseNoDrawerActivity {

    public static final String GALLERY_KEY = "gallery_key";
    public static final String SAVED_STATE_KEY = "saved_state_key";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.content_container);
        rl.setBackgroundResource(R.color.colorAccent);
        rl.findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);

        mToolBar.setBackgroundColor(getResources().getColor(R.color.colorGarsatixBlackAlphaForty));

        // Raw list handed to the fragment as is; it stays null when there is no intent or no
        // GALLERY_KEY extra.
        ArrayList items = null;

        if (getIntent() != null) {
            items = (ArrayList) getIntent().getSerializableExtra(GALLERY_KEY);
        }

        disableMiniPlayer();

        // Only a fresh start, or saved state without the flag, adds a fragment; otherwise the
        // restored fragment and its position are kept.
        if (savedInstanceState == null || savedInstanceState.getBoolean(SAVED_STATE_KEY, false) == false) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, PhotoGalleryFragment.newInstance(items))
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written after super so the flag ends up in the same bundle the system keeps for
        // recreation.
        outState.putBoolean(SAVED_STATE_KEY, true);
    }
}
