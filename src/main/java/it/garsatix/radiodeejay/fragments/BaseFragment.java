/*
 * Base fragment that gives subclasses a context, two RoboSpice managers tied to the lifecycle,
 * event-bus registration while resumed, a push-origin flag and a loading view they can show or
 * hide. The managers are built in onCreate, started with mContext in onStart and cancelled and
 * stopped in onStop, so requests belong between onStart and onStop.
 */
package it.garsatix.radiodeejay.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.octo.android.robospice.SpiceManager;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.spice.services.LocalSpiceService;
import it.garsatix.radiodeejay.spice.services.UncachedSpiceService;
import it.synesthesia.handroix.fragments.HdxBaseFragment;

public class BaseFragment extends HdxBaseFragment {

    public static final String KEY_SELECTED_PAGE = "selected_page";
    protected Context mContext;
    protected SpiceManager mLocalSpiceManager;
    protected SpiceManager mUncachedSpiceManager;

    private View mLoadingView;

    /**
     * When set before the fragment attaches, onAttach calls trackFragmentOpened once and clears
     * it, so a later re-attach does not track again.
     */
    protected boolean trackOpened = false;
    protected boolean fromPush = false;

    /**
     * Requires initLoader to have found the view first; until then mLoadingView is null.
     */
    public void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Only the first call looks up R.id.loading; later calls keep that view even when given
     * another root.
     */
    public void initLoader(final View view) {
        if (mLoadingView == null) {
            mLoadingView = view.findViewById(R.id.loading);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mContext = activity;

        if (trackOpened) {
            trackOpened = false;
            trackFragmentOpened();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) mContext = getActivity();
        fromPush = false;

        mLocalSpiceManager = new SpiceManager(LocalSpiceService.class);
        mUncachedSpiceManager = new SpiceManager(UncachedSpiceService.class);

        // fromPush becomes true when the key "from_push" is present, whatever its value, and is
        // reset to false on each onCreate.
        if (getArguments() != null) {
            if ( getArguments().containsKey("from_push")) {
                fromPush = true;
            }
        }
    }

    @Override
    public void onPause() {
        GarsatixBusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus delivers events to this fragment only between onResume and onPause.
        GarsatixBusProvider.getBus().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The isStarted checks keep a manager from being started twice when onStart repeats.
        if (!mLocalSpiceManager.isStarted()) {
            mLocalSpiceManager.start(mContext);
        }

        if (!mUncachedSpiceManager.isStarted()) {
            mUncachedSpiceManager.start(mContext);
        }
    }

    @Override
    public void onStop() {
        if (mLocalSpiceManager.isStarted()) {
            mLocalSpiceManager.cancelAllRequests();
            mLocalSpiceManager.shouldStop();
        }

        if (mUncachedSpiceManager.isStarted()) {
            mUncachedSpiceManager.cancelAllRequests();
            mUncachedSpiceManager.shouldStop();
        }

        super.onStop();
    }

    public void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Empty hook run from onAttach when trackOpened is set; subclasses override it to record the
     * opening.
     */
    public void trackFragmentOpened() {
        //To be implemented in subclasses
    }
}
