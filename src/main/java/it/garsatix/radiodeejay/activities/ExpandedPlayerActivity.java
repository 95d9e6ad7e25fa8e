/*
 * Full-screen player: fills the content frame with an ExpandedPlayerFragment, restyles the
 * container with a gradient background, hides the toolbar shadow, makes the toolbar transparent
 * with a close icon, and turns off the mini player. The close icon goes through onBackPressed, and
 * finish adds a slide-down exit animation on devices older than Lollipop.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.ExpandedPlayerFragment;

public class ExpandedPlayerActivity extends BaseNoDrawerActivity {

    public final static String VIEW_NAME_PLAYER_IMAGE = "player:image";
    public final static String VIEW_NAME_PLAYER_TITLE = "player:title";
    public final static String VIEW_NAME_PLAYER_SUBTITLE = "player:subtitle";

    @Override
    public void finish() {
        super.finish();

        // Below API 21 the exit animation is overridden so the next screen stays still while this
        // one slides down; from Lollipop on no transition is overridden here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.content_container);
        rl.setBackgroundResource(R.drawable.garsatix_player_bkg_gradient);
        rl.findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);

        mToolBar.setBackgroundColor(getResources().getColor(R.color.hdx_transparent));
        mToolBar.setNavigationIcon(R.drawable.close);

        setDefaultToolbarTitle(getString(R.string.title_player).toUpperCase());

        // The full player takes the mini player's place, so the mini player is switched off on
        // this screen.
        disableMiniPlayer();

        ExpandedPlayerFragment fragment = ExpandedPlayerFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        // Routing the close icon to onBackPressed makes it behave exactly like the back key.
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
