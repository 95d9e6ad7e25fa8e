/*
 * Loads the webradio catalog through the uncached spice manager and shows it twice: featured
 * stations in a list and every station in a grid. onCreateView builds both adapters, shows the
 * loader and calls loadContentFragment, which joins a pending request under the key hashCode() + 1
 * or starts a new one. On success the listener fills both adapters. It then plays the station
 * whose url matches webradioToLoad, searching featured stations first. If nothing matches, it
 * posts a current-title event on the bus instead. Stations are played by posting them on the bus,
 * both from item clicks and from the listener.
 */
package it.garsatix.radiodeejay.fragments.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.WebradioGridAdapter;
import it.garsatix.radiodeejay.adapters.WebradioListAdapter;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.fragments.BaseInterstitialFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixWebradiosListResponse;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.spice.requests.WebradioListRequest;
import it.garsatix.radiodeejay.utils.ListLayoutManager;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import java.util.ArrayList;
import java.util.Map;

public class WebradioFragment extends BaseInterstitialFragment {


    /**
     * Bundle key under which onSaveInstanceState stores the last list response.
     */
    public static final String WEBRADIO_RESPONSE_KEY = "webradio_response_key";


    WebradioGridAdapter radioAdapter;
    WebradioListAdapter featuredRadioAdapter;


    ListView featuredRadioList;
    GridView radioGrid;

    /**
     * Matched against each station's url in onRequestSuccess, and reset to null once a match is
     * found, so the station is picked at most once.
     */
    String webradioToLoad = null;

    /**
     * Set only in onRequestSuccess, or restored from saved state in onCreateView; it is what
     * onSaveInstanceState writes out.
     */
    GarsatixWebradiosListResponse webradiosListResponse;

    private void enqueWebradioListRequest(){

        // The key hashCode() + 1 must equal the one passed to execute in onRequestNotFound, or
        // this lookup would never find that request. If nothing is pending under the key, the
        // listener's onRequestNotFound runs and starts a new request.
        mUncachedSpiceManager.addListenerIfPending(GarsatixWebradiosListResponse.class, hashCode() + 1, new WebradioListRequestListener());
    }

    public WebradioFragment() {
    }

    public static WebradioFragment newInstance() {
        WebradioFragment fragment = new WebradioFragment();
        return fragment;
    }





    /**
     * The argument is compared with station urls, not display names, when the list arrives.
     */
    public static WebradioFragment newInstance(String webradioname) {
        WebradioFragment fragment = newInstance();
        fragment.webradioToLoad = webradioname;
        return fragment;
    }

    private void startNewRadio(GarsatixWebradio webradio){

        // Starting playback is left to whatever subscribes to GarsatixWebradio events on the bus.
        GarsatixBusProvider.getBus().post(webradio);
    }


    @Override
    protected void loadContentFragment() {


        // Runs before the list request, so the player info call goes out on every content load,
        // whether or not a request is already pending.
        PlayerController.getInfo(mContext);

        enqueWebradioListRequest();



    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webradio, null);


        initLoader(v);

        // Reset first so that a response from an earlier view is not kept. instanceof is false for
        // a missing key, so in that case the field stays null.
        webradiosListResponse = null;
        if (savedInstanceState != null)
            if(savedInstanceState.getSerializable(WEBRADIO_RESPONSE_KEY) instanceof GarsatixWebradiosListResponse)
                webradiosListResponse = (GarsatixWebradiosListResponse) savedInstanceState.getSerializable(WEBRADIO_RESPONSE_KEY);



        radioGrid = (GridView) v.findViewById(R.id.webradioRadioGrid);
        radioGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                GarsatixWebradio garsatixWebradio = radioAdapter.getItem(position);
                // Grid clicks play a station only when its status is on. The featured list click
                // below posts the station without this check.
                if(garsatixWebradio.getStatus().equals(GarsatixWebradio.StatusValue.on)){
                    startNewRadio(garsatixWebradio);
                }
            }
        });
        radioAdapter = new WebradioGridAdapter(getActivity(), mUncachedSpiceManager);


        featuredRadioList = (ListView) v.findViewById(R.id.webradioSpecialList);
        featuredRadioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GarsatixWebradio garsatixWebradio = featuredRadioAdapter.getItem(position);

                startNewRadio(garsatixWebradio);

            }
        });
        featuredRadioAdapter = new WebradioListAdapter(getActivity(), mUncachedSpiceManager);


        radioGrid.setAdapter(radioAdapter);
        featuredRadioList.setAdapter(featuredRadioAdapter);

        // The loader stays visible until the listener calls hideLoading on success or failure.
        showLoading();
        loadContentFragment();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // May store null if no response has arrived yet; onCreateView then leaves the field null.
        outState.putSerializable(WEBRADIO_RESPONSE_KEY, webradiosListResponse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void trackFragmentOpened() {

        // With no context, nothing is sent and trackOpened is set instead.
        if(mContext != null) {
            String sottoSezione = WebTrekkUtils.getAperturaSottoSezione(mContext, WebTrekkUtils.Section.RADIO.getValue(), WebTrekkUtils.SubSection.WEBRADIO.getValue());
            Map<String, String> additionalParams = null;
            if (fromPush)
                additionalParams = WebTrekkUtils.addFromPushParameter();
            WebTrekkUtils.trackAction(mContext, sottoSezione, additionalParams);

            KruxUtils.trackSectionOpenTask(mContext, "radio_musicali", "homepage_sezione");

        }else
            trackOpened = true;
    }

    private class WebradioListRequestListener implements PendingRequestListener<GarsatixWebradiosListResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideLoading();

        }

        @Override
        public void onRequestNotFound() {

            // Reached only when no request is pending under the key, so a fresh
            // WebradioListRequest is built and run under the same key.
            WebradioListRequest webradioListRequest = new WebradioListRequest();
            // ALWAYS_EXPIRED is the cache duration passed to the spice manager for this request.
            mUncachedSpiceManager.execute(webradioListRequest, WebradioFragment.this.hashCode() + 1, DurationInMillis.ALWAYS_EXPIRED, new WebradioListRequestListener());
        }


        @Override
        public void onRequestSuccess(GarsatixWebradiosListResponse response) {

            hideLoading();


            // On a null response only the loader is hidden; adapters, views and webradioToLoad
            // stay as they were.
            if (response != null) {


                webradiosListResponse = response;

                boolean hasFeatured = false;

                // hasFeatured ends up true if at least one station is featured, and it decides the
                // container visibility below.
                for (GarsatixWebradio webradio : webradiosListResponse) {
                    if (webradio.getIsFeatured())
                        hasFeatured = true;
                }

                radioAdapter.setData(webradiosListResponse);
                featuredRadioAdapter.setData(webradiosListResponse);


                // Called with true and with false to get the two lists searched below, featured
                // first.
                ArrayList<GarsatixWebradio> featuredWebradios = WebradioGridAdapter.filterRadioForFeatured(webradiosListResponse, true);
                ArrayList<GarsatixWebradio> notFeaturedWebradios = WebradioGridAdapter.filterRadioForFeatured(webradiosListResponse, false);

                boolean foundWebradio = false;

                // Example: a url that matches a non-featured station whose status is not on. This
                // loop finds nothing, the next loop finds it, sets foundWebradio and clears
                // webradioToLoad, but posts no station, and no title is posted either.
                if (webradioToLoad != null) {

                    for (GarsatixWebradio webradio : featuredWebradios) {
                        if (webradio.url.equals(webradioToLoad)) {
                            foundWebradio = true;
                            webradioToLoad = null;
                            if (webradio.getStatus().equals(GarsatixWebradio.StatusValue.on))
                                startNewRadio(webradio);
                            break;
                        }
                    }
                }


                if (webradioToLoad != null && !foundWebradio) {

                    for (GarsatixWebradio webradio : notFeaturedWebradios) {
                        if (webradio.url.equals(webradioToLoad)) {
                            foundWebradio = true;
                            webradioToLoad = null;
                            if (webradio.getStatus().equals(GarsatixWebradio.StatusValue.on))
                                startNewRadio(webradio);
                            break;
                        }
                    }
                }


                // Fallback title order: the application's last webradio if set, else the first
                // featured station, else the first non-featured one. An empty list posts nothing.
                if (!foundWebradio) {

                    if (GarsatixApplication.getInstance().getLastWebradio() == null) {
                        if (featuredWebradios.size() > 0)
                            GarsatixBusProvider.getBus().post(new RadioFragment.CurrentWebradioTitle(featuredWebradios.get(0)));
                        else if (notFeaturedWebradios.size() > 0)
                            GarsatixBusProvider.getBus().post(new RadioFragment.CurrentWebradioTitle(notFeaturedWebradios.get(0)));

                    } else {
                        GarsatixBusProvider.getBus().post(new RadioFragment.CurrentWebradioTitle(GarsatixApplication.getInstance().getLastWebradio()));
                    }
                }


                // getView() is used here because the container is looked up only when data
                // arrives, not kept from onCreateView.
                getView().findViewById(R.id.webradioSpecialContainer).setVisibility(hasFeatured ? View.VISIBLE : View.GONE);


                // Run after setData so the list and grid are measured with the new items.
                ListLayoutManager.getTotalHeightofListView(featuredRadioList);
                ListLayoutManager.getTotalHeightofGridView(radioGrid);


            }

        }
    }

}
