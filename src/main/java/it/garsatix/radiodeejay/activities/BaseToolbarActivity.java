/*
 * Inflates the toolbar layout and installs it as the support action bar with a back arrow. It
 * gives subclasses hooks for menu clicks, for action view expand and collapse, for the title text
 * and for sliding the toolbar out or back in. Menu item clicks go through expandMenu, which
 * attaches an expand listener forwarding to onMyMenuItemExpand and onMyMenuItemCollapse and then
 * calls onMyMenuItemClick. A one-shot global layout listener lays out the title again once it has
 * a size.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;

public class BaseToolbarActivity extends BaseMiniPlayerActivity{

    protected Toolbar mToolBar;
    private int mDefaultAlpha;
    private String mDefaultTitle;

    protected View mToolBarView;

    private boolean enableMenuExpand = true;

    private TextView mToolBarTitle;

    /**
     * Requests a new layout only when the title already has a non-zero size, so calls made before
     * the first layout pass do nothing.
     */
    private void resizeToolbarTitle(){

        if( mToolBarTitle.getHeight() > 0 && mToolBarTitle.getWidth() > 0) {

            mToolBarTitle.requestLayout();

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The toolbar views are inflated before super.onCreate, so mToolBar and mToolBarTitle are
        // already set when superclass setup runs.
        mToolBarView =  getLayoutInflater().inflate(R.layout.toolbar, null);

        mToolBar = (Toolbar) mToolBarView.findViewById(R.id.toolbar);


        mToolBarTitle = (TextView)mToolBar.findViewById(R.id.toolbar_title_tv);

        super.onCreate(savedInstanceState);


        setSupportActionBar(mToolBar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The flag is read only here, so setMenuExpand has an effect only when it is called before
        // this point.
        if(enableMenuExpand) {
            mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    expandMenu(item);
                    // Returning true marks the click as handled whatever onMyMenuItemClick
                    // returns.
                    return true;
                }
            });

        }


        // Resize the title once it has been laid out, then stop listening
        mToolBarTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {


                if( mToolBarTitle.getHeight() > 0 && mToolBarTitle.getWidth() > 0){
                    // removeGlobalOnLayoutListener is the older name for the same call and is
                    // needed below API 16, where removeOnGlobalLayoutListener does not exist.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mToolBarTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mToolBarTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    resizeToolbarTitle();

                }

            }
        });


    }

    protected void expandMenu(MenuItem item) {

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                return BaseToolbarActivity.this.onMyMenuItemCollapse(item);

            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                return BaseToolbarActivity.this.onMyMenuItemExpand(item);
            }
        });


        onMyMenuItemClick(item);
    }

    protected boolean onMyMenuItemClick(MenuItem item) {
        return true;
    }

    protected boolean onMyMenuItemExpand(MenuItem item) {
        return true;
    }

    protected boolean onMyMenuItemCollapse(MenuItem item) {
        return true;
    }

    public void setDefaultToolbarTitle(String text){

        // A failure while setting the title is printed and ignored rather than thrown to the
        // caller.
        try{
            mDefaultTitle = text;
            mToolBarTitle.setText(mDefaultTitle);
            resizeToolbarTitle();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void hideToolbar(){

        // Moving up by the view's bottom coordinate slides it just out of sight; for a toolbar
        // whose bottom is at 56 pixels, translationY becomes -56.
        mToolBarView.animate().
                translationY(-mToolBarView.getBottom()).
                setInterpolator(new AccelerateInterpolator()).start();
    }

    public void showToolbar(){

        mToolBarView.animate().
                translationY(0).
                setInterpolator(new AccelerateInterpolator()).start();
    }

    public void setMenuExpand( boolean isExpand ){
        enableMenuExpand = isExpand;
    }

}
