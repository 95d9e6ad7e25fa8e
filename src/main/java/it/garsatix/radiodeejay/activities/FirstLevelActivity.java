/*
 * Main drawer screen showing one section fragment that FragmentResolver resolves from the intent
 * extras. onCreate settles the section before super.onCreate runs (ON_AIR on a first launch
 * without fragment_id, the saved section on recreation), merges it back into the intent, and
 * updateInterface loads it; onNewIntent repeats this for each new intent. lastSelected holds the
 * shown section and is written to saved state. fromPush, set when the intent carries from_push, is
 * sent once with the start tracking in onStart and then cleared.
 */
package it.garsatix.radiodeejay.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.utils.AppRater;
import it.garsatix.radiodeejay.utils.FragmentResolver;
import it.garsatix.radiodeejay.utils.PushEnableReminder;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

public class FirstLevelActivity extends BaseDrawerActivity {

    /**
     * Application context stored statically on every onCreate and returned by getAppContext; it
     * stays null until the first onCreate.
     */
    private static Context mContext;

    public static final String SHOW_RATING = "show_rating";
    public static final String SHOW_PUSH_ENABLER = "show_push";

    /**
     * True only between an intent carrying from_push and the next onStart, which reports it and
     * resets it.
     */
    private boolean fromPush;

    /**
     * Section last loaded, read back from the extras; onSaveInstanceState stores it so recreation
     * reopens the same section.
     */
    private FragmentResolver.Type lastSelected;

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Records the section before building the fragment so saved state always names the fragment
     * now shown.
     */
    private void loadFragmentWithId(Bundle extras) {
        lastSelected = FragmentResolver.Type.readFromBundle(extras);
        newFragmentTransaction(extras);
    }

    private void newFragmentTransaction(Bundle extras) {
        // The resolved fragment is expected to carry arguments, since getArguments is dereferenced
        // directly below.
        Fragment fragment = FragmentResolver.resolveForSection(FirstLevelActivity.this, extras);

        if (fragment.getArguments().containsKey("title")) { //aggiorna il toolbar solo se possibile risolvere un titolo
            setDefaultToolbarTitle(fragment.getArguments().getString("title").toUpperCase());
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

        // place the content above the mini player once the layout is in place
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    View frameView = findViewById(R.id.content_frame);
                    // New params fill the parent and add an ABOVE rule on the mini player
                    // container, so the content ends where the mini player begins.
                    RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lParams.addRule(RelativeLayout.ABOVE, mMiniPLayerContainerId);
                    frameView.setLayoutParams(lParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);
    }

    private void updateInterface() {
        fromPush = false;
        // With no extras nothing changes; from_push clears notifications and flags the start as
        // push-driven; fragment_id triggers a new fragment, otherwise the current one stays.
        if (getIntent().getExtras() != null) {

            if (getIntent().getExtras().containsKey("from_push")) {
                GarsatixApplication.getInstance().resetNotifications();
                fromPush = true;
            }

            if (getIntent().getExtras().containsKey("fragment_id")) {
                loadFragmentWithId(getIntent().getExtras());
            }
        }
    }

    public FragmentResolver.Type getLastSelected() {
        return lastSelected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getApplicationContext();
        fromPush = false;

        // getExtras returns a copy, so edits to this bundle reach the intent only through
        // putExtras further down.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        // Prompts are considered only on a fresh start, never when the activity is recreated.
        if (savedInstanceState == null) {

            // A first launch with no section requested opens ON_AIR, and may offer the rating
            // popup or the push reminder.
            if (!extras.containsKey("fragment_id")) {
                FragmentResolver.Type.writeToBundle(extras, FragmentResolver.Type.ON_AIR);
                extras.putBoolean(SHOW_RATING, true);
                extras.putBoolean(SHOW_PUSH_ENABLER, true);
            }

            // showUpdatePopup becomes false when AppRater.appLaunched returns true; if SHOW_RATING
            // is absent or false it keeps its inherited value.
            if (extras.containsKey(SHOW_RATING) && extras.getBoolean(SHOW_RATING)) {
                showUpdatePopup = !AppRater.appLaunched(this);
            }

            // The push reminder is tried only while showUpdatePopup is still true, so a true
            // result from appLaunched skips it; showing the reminder then turns showUpdatePopup
            // false.
            if (extras.containsKey(SHOW_PUSH_ENABLER) && extras.getBoolean(SHOW_PUSH_ENABLER) && showUpdatePopup) {
                showUpdatePopup = !PushEnableReminder.showPushEnablerIfNeeded(this);
            }
        } else {
            // On recreation the saved section overwrites the one in the launch intent, so the user
            // returns to the section they left.
            FragmentResolver.Type.writeToBundle(extras, FragmentResolver.Type.readFromBundle(savedInstanceState));
        }

        // Runs after showUpdatePopup and the extras are settled, so the base onCreate sees the
        // final values.
        super.onCreate(savedInstanceState);

        // Merging the edited bundle back lets updateInterface, which reads the intent, see the
        // chosen section.
        getIntent().putExtras(extras);

        updateInterface();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Without setIntent, getIntent would keep returning the launch intent and updateInterface
        // would reload the old section.
        this.setIntent(intent);

        updateInterface();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        FragmentResolver.Type.writeToBundle(outState, lastSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        GarsatixApplication.getInstance().updateNewsBadge();

        // A push-driven start adds the from-push parameter; resetting fromPush afterwards makes
        // later onStart calls count as ordinary starts.
        GarsatixApplication.getInstance().trackApplicationStart(getApplicationContext(), fromPush ? WebTrekkUtils.addFromPushParameter() : null);

        fromPush = false;

    }
}
