/*
 * Holds back a screen's content behind an interstitial ad. Subclasses supply the frame through
 * setInterstitialFrameLayout, implement loadContentFragment and call enqueAdvInterstitialRequest.
 * That call shows a Google Mobile Ads unit when the remote config defines one. Otherwise it
 * fetches a web interstitial through the uncached spice manager under a fixed key, limited by an
 * app-wide exposure cap. The ad paths finish in callLoadContentFragment, and two flags record
 * whether an ad was shown and whether content was loaded, so onResume does not repeat either.
 */
package it.garsatix.radiodeejay.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import de.akquinet.android.androlog.Log;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.activities.WebViewDetailActivity;
import it.garsatix.radiodeejay.adapters.AdvAdapter;
import it.garsatix.radiodeejay.fragments.adv.DetailAdvInterstitialWebFragment;
import it.garsatix.radiodeejay.models.adv.AdvInterstitial;
import it.garsatix.radiodeejay.models.remoteConfig.GoogleMobileAdsItem;
import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigItem;
import it.garsatix.radiodeejay.spice.requests.AdvInterstitialRequest;

import org.jetbrains.annotations.Nullable;

public abstract class BaseInterstitialFragment extends BaseFragment implements DetailAdvInterstitialWebFragment.DetailAdvInterstitialListener {

    /**
     * Set once content has been requested after an ad or a fake result, so onResume does not load
     * it again.
     */
    private Boolean mIsContentAlreadyLoaded = false;
    /**
     * Set when the web interstitial fragment is added; later enqueues and onResume then skip the
     * ad and go straight to content.
     */
    public Boolean mIsInterstitialAlreadyShown = false;
    /**
     * Default web interstitial address, used unless setInterstitialUrl replaces it or the remote
     * config has a non-empty interstitial url.
     */
    private String mInterstitialUrl = "http://oas.adserver.example/RealMedia/ads/adstream_sx.ads/capital.and/interstitial/1[RANDOM-NUMBER]@Top";
    protected FrameLayout mInterstitialFrameLayout;
    protected PublisherAdView mInterstitialAdView = null;

    @Override
    public void onAdvClicked(String urlPage) {
        if ( !TextUtils.isEmpty(urlPage))
        {
            // controllo per evitare FC in caso urlPage sia NULL
            Intent webIntent = new Intent(mContext,
                    WebViewDetailActivity.class);
            // The address travels under the "webview_url" extra for WebViewDetailActivity.
            Bundle extras = new Bundle();
            extras.putString("webview_url", urlPage);
            webIntent.putExtras(extras);
            startActivity(webIntent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onInterstitialEnd() {
        // Hides the ad frame, marks content loaded and loads it; the Google ad listener below also
        // ends here. Requires setInterstitialFrameLayout to have been called.
        mInterstitialFrameLayout.setVisibility(View.GONE);
        mIsContentAlreadyLoaded = true;
        callLoadContentFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back after a web ad was shown, the frame is hidden and content is loaded unless
        // onInterstitialEnd or a fake result already did it.
        if (mIsInterstitialAlreadyShown) {
            mInterstitialFrameLayout.setVisibility(View.GONE);
            if (!mIsContentAlreadyLoaded) {
                callLoadContentFragment();
            }

        }
    }

    protected void setInterstitialFrameLayout(FrameLayout interstitialFrameLayout) {
        mInterstitialFrameLayout = interstitialFrameLayout;
    }

    protected void setInterstitialUrl(String url) {
        mInterstitialUrl = url;
    }

    protected abstract void loadContentFragment();

    /**
     * Posts loadContentFragment with a 200 ms delay on the calling thread's looper instead of
     * running it inline, so this call returns before the content fragment loads.
     */
    protected void callLoadContentFragment() {
        Handler handler = new Handler();

        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        loadContentFragment();
                    }
                }
        , 200);
    }

    /**
     * Chooses the ad source: a Google Mobile Ads interstitial when the remote config has one,
     * otherwise the web interstitial. On the web path an exposure cap of -1 means not yet known,
     * and 0 or less means it is used up, so content loads without any request.
     */
    protected void enqueAdvInterstitialRequest() {

        boolean ADV_INTERSTITIAL_LOADED_FROM_RENONTE_CONFIG = false;

        //Interstitial Google Mobile Ads
        RemoteConfigItem mRemoteConfigItem = GarsatixApplication.getInstance().getRemoteConfig();
        if (mRemoteConfigItem != null) {
            if (mRemoteConfigItem.getAdvertisingUnits() != null) {

                if( mRemoteConfigItem.getAdvertisingUnits().getInterstitial() != null &&
                        mRemoteConfigItem.getAdvertisingUnits().getInterstitial().googleMobileAds != null){

                    ADV_INTERSTITIAL_LOADED_FROM_RENONTE_CONFIG = true;

                    if (!mIsInterstitialAlreadyShown) {
                        showGoogleInterstitial(mRemoteConfigItem.getAdvertisingUnits().getInterstitial().googleMobileAds);
                    } else {
                        callLoadContentFragment();
                    }
                }

            } else {
                callLoadContentFragment();
            }
        }

        //Web interstitial (if Publisher interstitial is not created)
        if(!ADV_INTERSTITIAL_LOADED_FROM_RENONTE_CONFIG) {

            // Example: cap -1 and a response with exposure_cap 2 sets it to 2, then to 1, and
            // shows the ad; next time cap 1 requests again, shows and leaves 0; the third time 0
            // <= 0 goes straight to content.
            int exposureCap = GarsatixApplication.getAdvExposureCap();

            if ( mIsInterstitialAlreadyShown ||
                    (exposureCap != -1 && exposureCap <= 0)) {

                callLoadContentFragment();
            } else {

                /**
                 * second parameter is a key
                 * third parameter is a listener
                 */
                mUncachedSpiceManager.addListenerIfPending(AdvInterstitial.class,
                        "model.adv.advinterstial", new AdvInterstitialRequestListener());
            }
        }
    }

    public class AdvInterstitialRequestListener implements PendingRequestListener<AdvInterstitial> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.i(this, "Request Error.", spiceException);
            // Errors still lead to the content, so the screen does not stay on the ad frame.
            callLoadContentFragment();
        }

        @Override
        public void onRequestNotFound() {
            // Runs the request only for a non-empty URL; ALWAYS_EXPIRED treats any cached result
            // as stale, so the interstitial is fetched anew, with a fresh listener of this class.
            if ( !TextUtils.isEmpty(getInterstitialUrl())) {
                // controllo per evitare FC in caso getInterstitialUrl() sia NULL

                AdvInterstitialRequest interstitialRequest = new AdvInterstitialRequest(getInterstitialUrl());
                mUncachedSpiceManager.execute(
                        interstitialRequest,
                        "model.adv.advinterstial",
                        DurationInMillis.ALWAYS_EXPIRED,
                        new AdvInterstitialRequestListener());
            }
        }

        @Override
        public void onRequestSuccess(@Nullable AdvInterstitial interstitial) {
            // A null result loads the content, as a failed request does.
            if (interstitial == null) {
                callLoadContentFragment();
                return;
            }

            // The first response seeds the app-wide cap from exposure_cap; each shown ad then uses
            // one unit, and a cap already at 0 turns the result into a fake one.
            if (GarsatixApplication.getAdvExposureCap() == -1){
                GarsatixApplication.setAdvExposureCap(interstitial.exposure_cap);
            }
            if (GarsatixApplication.getAdvExposureCap() > 0) {
                GarsatixApplication.setAdvExposureCap(GarsatixApplication.getAdvExposureCap() - 1);
            } else {
                interstitial.isFake = true;
            }

            // A fake interstitial loads content at once without showing anything.
            if (interstitial.isFake) {
                mIsContentAlreadyLoaded = true;
                callLoadContentFragment();

            } else {

                // The ad is shown only when a frame was supplied; the interstitial fragment is
                // added into that frame through the activity's support fragment manager.
                if (mInterstitialFrameLayout != null) {

                    // Display interstitial if needed
                    mIsInterstitialAlreadyShown = true;

                    DetailAdvInterstitialWebFragment interstitialFragment = DetailAdvInterstitialWebFragment
                            .newInstance(interstitial);

                    mInterstitialFrameLayout.setVisibility(View.VISIBLE);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(mInterstitialFrameLayout.getId(), interstitialFragment)
                            .commit();

                }
            }
        }

    }

    /**
     * Returns the remote config interstitial url when present and non-empty, otherwise
     * mInterstitialUrl. Needs the fragment attached, since it goes through getActivity().
     */
    protected String getInterstitialUrl() {
        // The web interstitial path reaches this even when getRemoteConfig returned null.
        RemoteConfigItem mRemoteConfigItem = ((GarsatixApplication)getActivity().getApplication()).getRemoteConfig();

        String url = mInterstitialUrl;
        if (mRemoteConfigItem != null && mRemoteConfigItem.getAdvertisingUnits() != null) {
            if (mRemoteConfigItem.getAdvertisingUnits().getInterstitial() != null) {
                if ( mRemoteConfigItem.getAdvertisingUnits().getInterstitial() != null &&
                            !TextUtils.isEmpty(mRemoteConfigItem.getAdvertisingUnits().getInterstitial().url) ) {
                        url = mRemoteConfigItem.getAdvertisingUnits().getInterstitial().url;
                }
            }
        }

        return url;
    }

    public void showGoogleInterstitial(final GoogleMobileAdsItem element) {

        // Removes an earlier ad view so repeated calls keep at most one in the frame.
        if (mInterstitialAdView != null) {
            mInterstitialFrameLayout.removeView(mInterstitialAdView);
        }

        mInterstitialAdView = new PublisherAdView(getContext());
        PublisherAdRequest adRequest = AdvAdapter.getPublisherAdRequest(null, null);

        mInterstitialAdView.setAdUnitId(element.getAdUnit());
        mInterstitialAdView.setAdSizes(element.getAvailableSizes());

        mInterstitialFrameLayout.addView(mInterstitialAdView);
        mInterstitialAdView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        mInterstitialAdView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        mInterstitialFrameLayout.setVisibility(View.VISIBLE);

        mInterstitialAdView.setAdListener(new AdListener() {

            // A load failure ends the interstitial at once.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                onInterstitialEnd();
            }

            @Override
            public void onAdLoaded() {
                // A loaded ad stays on screen for 5000 ms before onInterstitialEnd hides it and
                // loads content.
                super.onAdLoaded();
                Handler mHandler = new Handler();

                mHandler.postDelayed(new Runnable() {

                    public void run() {
                        onInterstitialEnd();
                    }
                }, 5000);
            }
        });
        mInterstitialAdView.loadAd(adRequest);
    }

}
