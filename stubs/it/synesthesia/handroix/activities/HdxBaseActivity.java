/*
 * Stand-in for it.synesthesia.handroix.activities.HdxBaseActivity (the private "handroix" library
 * of the app's agency), which no registry serves: only the members the app calls.
 */
package it.synesthesia.handroix.activities;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Base activity of the library: an AppCompatActivity with an activity-level loading indicator.
 */
public class HdxBaseActivity extends AppCompatActivity {

    private ProgressDialog mLoadingDialog;

    /**
     * Shows an indeterminate progress dialog over the screen. It can be dismissed with back, so a
     * screen that never calls hideLoading() does not stay blocked.
     */
    public void showLoading() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setIndeterminate(true);
            mLoadingDialog.setCancelable(true);
        }
        mLoadingDialog.show();
    }

    /**
     * Hides the dialog of showLoading(); does nothing when it is not showing.
     */
    public void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak the activity's window.
        hideLoading();
        super.onDestroy();
    }
}
