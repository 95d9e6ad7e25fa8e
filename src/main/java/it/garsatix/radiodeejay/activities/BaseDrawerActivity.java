/*
 * Adds a start-side navigation drawer that holds a MenuFragment to the toolbar activities. A
 * custom toolbar icon toggles the drawer, and a back press closes it before anything else happens.
 * Before each open from the icon, the news badge inside the drawer is refreshed from the
 * application's count.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.MenuFragment;
import it.synesthesia.handroix.helpers.HdxActivityToolbarDrawerLayoutHelper;
import it.synesthesia.handroix.helpers.HdxActivityToolbarDrawerLayoutHelper.HdxDrawerEffect;
import it.synesthesia.handroix.interfaces.HdxDrawerSlideListener;

public class BaseDrawerActivity
        extends BaseToolbarActivity
        implements
        HdxDrawerSlideListener {
    public static final String DRAWAER_POSITION = "drawer_position";
    protected HdxActivityToolbarDrawerLayoutHelper mDrawerHelper;
    protected MenuFragment mMenuFragment;


    /**
     * Returns true only when the drawer was open and has now been closed, so a caller can tell
     * whether its action was consumed.
     */
    public Boolean closeDrawer() {
        Boolean retVal = false;
        if (mDrawerHelper.mDrawerLayout.isDrawerOpen(Gravity.START)) {
            retVal = true;
            mDrawerHelper.closeDrawer();
        }
        return retVal;
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open it takes the back press, and the parent handles back only once
        // the drawer is closed.
        if (mDrawerHelper.mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerHelper.closeDrawer();
            return;
        }
        super.onBackPressed();
    }


    @Override
    public void onDrawerSlide(float slideOffset) {
        // Nothing to do so far...
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mDrawerHelper = HdxActivityToolbarDrawerLayoutHelper.newInstance(this);
        mDrawerHelper.setupDrawer(
                false,
                mToolBarView,
                null,
                HdxDrawerEffect.NONE
        );
        // The toggle's own indicator is turned off, so the toolbar shows the custom drawer icon
        // set below.
        mDrawerHelper.mDrawerToggle.setDrawerIndicatorEnabled(false);

        mToolBar.setNavigationIcon(getResources().getDrawable(R.drawable.drawer));
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isDrawerVisible is also true while the drawer is partly slid out, so a tap in
                // that state closes the drawer instead of opening it.
                if (mDrawerHelper.mDrawerLayout.isDrawerVisible(Gravity.START)) {
                    mDrawerHelper.closeDrawer();
                } else {
                    otherActionsOnDrawerOpen();
                    mDrawerHelper.openDrawer();
                }
            }
        });
        mMenuFragment = MenuFragment.newInstance();
        mDrawerHelper.setMenuFragment(mMenuFragment);
    }

    @Override
    protected boolean onMyMenuItemClick(MenuItem item) {
        return super.onMyMenuItemClick(item);
    }


    @Override
    protected boolean onMyMenuItemExpand(MenuItem item) {
        return super.onMyMenuItemExpand(item);
    }

    @Override
    protected boolean onMyMenuItemCollapse(MenuItem item) {
        return true;
    }

    protected void otherActionsOnDrawerOpen() {
        // Example: a count of 0 hides the badge view, while a count of 5 shows it with the text 5.
        int badge = GarsatixApplication.getInstance().getNewsBadge();
        View badgeView = findViewById(R.id.badge);
        badgeView.setVisibility(badge == 0 ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.badge_value)).setText("" + badge);
    }
}
