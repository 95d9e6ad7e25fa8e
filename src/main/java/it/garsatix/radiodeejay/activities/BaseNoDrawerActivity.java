/*
 * Turns the drawer screen into a plain child screen: the drawer is locked closed, and the toolbar
 * navigation icon becomes a back arrow that calls onUpSelected.
 */
package it.garsatix.radiodeejay.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import it.garsatix.radiodeejay.R;

public class BaseNoDrawerActivity extends BaseDrawerActivity {

    Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        mDrawerHelper.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mToolBar.setNavigationIcon(R.drawable.ic_back);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpSelected();
            }
        });
    }

    /**
     * Subclasses may override this to change back navigation; by default the activity finishes.
     */
    protected void onUpSelected(){
        finish();
    }
}
