/*
 * Shows a full-screen image ad for a set time and reports its end and its clicks to a listener.
 * The AdvInterstitial arrives serialized in the arguments. onAttach uses the fragment in
 * content_frame as the listener, but only when it is a BaseInterstitialFragment. When Picasso
 * loads the image successfully, the end is reported exposure_time seconds later; when loading
 * fails, it is reported at once. A tap anywhere on the view reports the target URL, and onPause
 * drops the listener so later callbacks do nothing.
 */
package it.garsatix.radiodeejay.fragments.adv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.fragments.BaseInterstitialFragment;
import it.garsatix.radiodeejay.models.adv.AdvInterstitial;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;

public class DetailAdvInterstitialWebFragment extends BaseFragment {
    /**
     * Bundle key for the serialized ad, shared by newInstance and onCreate.
     */
    private static final String ARG_ADV_INTERSTITIAL = "url";

    private AdvInterstitial mAdvInterstitial;
    private DetailAdvInterstitialListener mListener;

    /**
     * Implemented by the host fragment found in content_frame, not by the activity.
     */
    public interface DetailAdvInterstitialListener {
        public void onInterstitialEnd();
        public void onAdvClicked(String advURL);
    }

    public static DetailAdvInterstitialWebFragment newInstance(AdvInterstitial advInterstitial) {
        DetailAdvInterstitialWebFragment fragment = new DetailAdvInterstitialWebFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ADV_INTERSTITIAL, advInterstitial);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Any exception here, such as a failed cast, is only logged and leaves mListener null,
            // so the ad then reports nothing.
            if( fm.findFragmentById(R.id.content_frame) instanceof BaseInterstitialFragment)
                mListener = (DetailAdvInterstitialListener) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        } catch (Exception e) {
            Log.i(toString(), "The activity must implement DetailAdvInterstitialListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments mAdvInterstitial stays null, while onCreateView reads it.
            mAdvInterstitial = (AdvInterstitial) getArguments().getSerializable(ARG_ADV_INTERSTITIAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adv_interstitial_web, null);
        ImageView advImage = (ImageView) view.findViewById(R.id.adv_image);

        // fit() defers the load until advImage has a measured size, so the callbacks come only
        // after layout.
        GarsatixPicassoProvider.getPicasso(mContext)
                .load(mAdvInterstitial.imageURL)
                .fit()
                .centerInside()
                .into(advImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Handler() binds to the looper of the current thread, the main thread for
                        // Picasso callbacks, so the end is reported on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the delay ends, so an end that is still pending
                                // after onPause is dropped.
                                if ( mListener != null )
                                    mListener.onInterstitialEnd();
                            }
                        }, mAdvInterstitial.exposure_time * 1000);
                    }

                    @Override
                    public void onError() {
                        if ( mListener != null )
                            mListener.onInterstitialEnd();
                    }
                });
        // The listener is on the root view, so a tap anywhere in the layout counts as a click on
        // the ad.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mListener != null ) {
                    mListener.onAdvClicked(mAdvInterstitial.targetURL);
                }
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onAttach is the only place that sets the listener, so after a pause it stays null unless
        // the fragment is attached again.
        mListener = null;
    }
}
