/*
 * Shows a Google ad described by a serialized string passed as an argument. onCreate rebuilds a
 * GarsatixAdvObj from the string when BaseAdvSpiceRequest accepts its format. onCreateView hides
 * the ad container and picks the remote config's Google ad settings that match the object's layout
 * type: masthead, rectangle or floor. It hands both to AdvAdapter.populateAdView. When the app has
 * no remote config, the container simply stays hidden.
 */
package it.garsatix.radiodeejay.fragments.adv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.AdvAdapter;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.remoteConfig.GoogleMobileAdsItem;
import it.garsatix.radiodeejay.spice.requests.BaseAdvSpiceRequest;

public class DetailAdvGoogleFragment extends BaseFragment {
    /**
     * Bundle key under which newInstance stores the serialized ad string.
     */
    private static final String ARG_ADV_GOOGLE = "DetailAdvGoogleFragment";
    private GarsatixAdvObj garsatixAdvObj;

    public static DetailAdvGoogleFragment newInstance(String advGoogle) {
        DetailAdvGoogleFragment fragment = new DetailAdvGoogleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADV_GOOGLE, advGoogle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String advString = getArguments().getString(ARG_ADV_GOOGLE);
            // The object is only set when the string passes the serialization check. Otherwise
            // garsatixAdvObj stays null.
            if (BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(advString))
                garsatixAdvObj = BaseAdvSpiceRequest.deserializeGoogleAdv(advString);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.entry_adv_google_masthead, null);
        LinearLayout adView = (LinearLayout) view.findViewById(R.id.adv_container);
        // Starts hidden, and nothing else in this class makes it visible, so only populateAdView
        // can show it.
        adView.setVisibility(View.GONE);

        if (GarsatixApplication.getInstance().getRemoteConfig() != null) {

            // Stays null for any layout type other than the three cases below and is passed on to
            // populateAdView as null.
            GoogleMobileAdsItem googleMobileAdsItem = null;
            // This switch needs garsatixAdvObj to be non-null, which only holds when the argument
            // passed the check in onCreate.
            switch (this.garsatixAdvObj.layoutType) {
                case GOOGLE_MASTHEAD:
                    googleMobileAdsItem = GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getMasthead().googleMobileAds;
                    break;
                case GOOGLE_BIGRECTANGLE:
                    googleMobileAdsItem = GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getRectangle().googleMobileAds;
                    break;
                case GOOGLE_FLOOR:
                    googleMobileAdsItem = GarsatixApplication.getInstance().getRemoteConfig().getAdvertisingUnits().getFloor().googleMobileAds;
                    break;

            }
            // Receives the chosen remote settings together with the deserialized object, so one
            // adapter call fills the container for all three layout types.
            AdvAdapter.populateAdView(mContext, null, adView, googleMobileAdsItem, this.garsatixAdvObj);
        }
        return view;
    }
}
