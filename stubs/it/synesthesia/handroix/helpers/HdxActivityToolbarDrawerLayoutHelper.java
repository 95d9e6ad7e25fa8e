/*
 * Stand-in for it.synesthesia.handroix.helpers.HdxActivityToolbarDrawerLayoutHelper (the private
 * "handroix" library), which no registry serves: only the members the app calls. The library kept
 * the frame layout among its own resources; here it is the app's layout/activity_drawer_base
 * (DrawerLayout root, toolbar_container, content_container with content_frame, drawer_menu_frame).
 */
package it.synesthesia.handroix.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import it.garsatix.radiodeejay.R;
import it.synesthesia.handroix.interfaces.HdxDrawerSlideListener;

/**
 * Gives an activity its frame: the toolbar on top, the content below and a navigation drawer on
 * the start side.
 */
public class HdxActivityToolbarDrawerLayoutHelper {

    /**
     * What happens to the content while the drawer slides.
     */
    public enum HdxDrawerEffect {
        /** The content stays where it is. */
        NONE
    }

    public DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;

    private final AppCompatActivity mActivity;

    private HdxActivityToolbarDrawerLayoutHelper(AppCompatActivity activity) {
        mActivity = activity;
    }

    public static HdxActivityToolbarDrawerLayoutHelper newInstance(AppCompatActivity activity) {
        return new HdxActivityToolbarDrawerLayoutHelper(activity);
    }

    /**
     * Sets the activity's content view to the drawer frame and puts the toolbar in it. The
     * activity's own screens then go into R.id.content_frame.
     *
     * @param locked       true keeps the drawer closed (it cannot be swiped open).
     * @param toolbarView  the view holding the activity's support action bar toolbar.
     * @param menuFragment the drawer content; null to set it later with setMenuFragment().
     * @param effect       what the content does while the drawer slides.
     */
    public void setupDrawer(boolean locked, View toolbarView, Fragment menuFragment, HdxDrawerEffect effect) {
        mActivity.setContentView(R.layout.activity_drawer_base);
        mDrawerLayout = (DrawerLayout) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) mActivity.findViewById(R.id.toolbar_container)).addView(toolbarView);

        // The toggle works on the support action bar, i.e. the toolbar the activity has set.
        mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout, 0, 0) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (mActivity instanceof HdxDrawerSlideListener) {
                    ((HdxDrawerSlideListener) mActivity).onDrawerSlide(slideOffset);
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);

        if (menuFragment != null) {
            setMenuFragment(menuFragment);
        }
    }

    /**
     * Shows the fragment in the drawer panel (R.id.drawer_menu_frame), in place of any previous one.
     */
    public void setMenuFragment(Fragment fragment) {
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawer_menu_frame, fragment)
                .commit();
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }
}
