/*
 * Shows a chart of tracks in a list and opens a song detail screen when a row is tapped. On a
 * fresh start it joins a pending chart request through the uncached spice manager, keyed by this
 * fragment's hashCode(), or runs a new one if none is pending. A successful chart fills the
 * adapter and then starts a second request, keyed hashCode() + 1, which takes that chart and whose
 * result replaces it. The chart is saved in the instance state, so a recreated fragment shows it
 * again without a request. An Otto-subscribed option event opens a popup of share, buy and
 * copy-link actions for that event's track, some of them reported through WebTrekk.
 */
package it.garsatix.radiodeejay.fragments.musica;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.SongDetailActivity;
import it.garsatix.radiodeejay.adapters.FiftySongAdapter;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixTrackEvent;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixTrack;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixChartResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.spice.requests.FiftySongsMissingArtistRequest;
import it.garsatix.radiodeejay.spice.requests.FiftySongsRequest;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

public class FiftySongsFragment extends BaseFragment implements OnItemClickListener {

    /**
     * Current chart, read by the adapter, by onItemClick and by the second request; null until a
     * request succeeds or a saved chart is restored.
     */
    private GarsatixChartResponse mGarsatixChart;
    private FiftySongAdapter mAdapter;
    /**
     * Latest option event, kept in a field because the popup listener runs later and reads the
     * track from here, not from the event it was built for.
     */
    private OptionGarsatixTrackEvent mOptionGarsatixTrackEvent;
    /**
     * Bundle key under which onSaveInstanceState stores the chart and onCreateView reads it back.
     */
    public final static String FIFTY_SONG_KEY = "fifty_song_key";
    /**
     * Row view from the latest option event, used as the popup's anchor.
     */
    View tappedItemView;

    public static FiftySongsFragment newInstance() {
        FiftySongsFragment myFragment = new FiftySongsFragment();
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null root, the layout_* attributes on the layout's root element are not applied
        // to the returned view.
        View view = inflater.inflate(R.layout.fragment_musica_fiftysongs,
                null);

        // Runs before enqueFiftySongsRequest below, which calls showLoading.
        initLoader(view);

        ListView listView = (ListView) view.findViewById(R.id.fifty_song_list);
        mAdapter = new FiftySongAdapter(mContext);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // A restored chart skips the network entirely; a null bundle or a null saved chart falls
        // through to a new request.
        mGarsatixChart = savedInstanceState != null
                ? (GarsatixChartResponse) savedInstanceState.getSerializable(FIFTY_SONG_KEY)
                : null;
        if (mGarsatixChart != null)
            mAdapter.setData(mGarsatixChart);
        else
            enqueFiftySongsRequest();

        return view;
    }

    private void enqueFiftySongsRequest() {
        showLoading();
        // If a request for this result class and key is already running, the listener is attached
        // to it; otherwise the listener's onRequestNotFound starts one.
        mUncachedSpiceManager.addListenerIfPending(GarsatixChartResponse.class, hashCode(), new FiftySongsRequestListner());

    }

    private void enqueFiftySongsMissingArtistRequest() {
        // The + 1 keeps this key apart from the chart request, which has the same result class.
        mUncachedSpiceManager.addListenerIfPending(GarsatixChartResponse.class, hashCode() + 1, new FiftySongsMissingArtistRequestListner());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is cast to String for SongDetail; a null tag is passed on as null, and a tag of
        // another type would throw ClassCastException.
        ImageView image = (ImageView) view.findViewById(R.id.iv_song);
        // Positions map one to one onto mGarsatixChart.tracks, which is the list the adapter was
        // given.
        GarsatixTrack garsatixTrack = mGarsatixChart.tracks.get(position);
        SongDetail songDetail = SongDetail.newInstance(garsatixTrack.name, garsatixTrack.getPersonasAsString(), garsatixTrack.trackAudioFile, (String) image.getTag(), null,garsatixTrack.singRingId);

        Intent songDetailIntent = new Intent(mContext, SongDetailActivity.class);
        songDetailIntent.putExtra("key_song_detail", songDetail);
        songDetailIntent.putExtra("key_sender_section", WebTrekkUtils.Section.MUSICA.getValue());
        songDetailIntent.putExtra("key_sender_subsection", WebTrekkUtils.SubSection.FIFTYSONG.getValue());
        mContext.startActivity(songDetailIntent);
    }

    @Subscribe
    public void onOption(OptionGarsatixTrackEvent event) {
        // A newer event that arrives before a menu item is clicked replaces this field, so the
        // click then acts on the newer track.
        mOptionGarsatixTrackEvent = event;
        tappedItemView = event.view;

        PopupMenu menu = new PopupMenu(mContext, tappedItemView);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override

            public boolean onMenuItemClick(MenuItem item) {
                // Maps the clicked menu id back to the option type that buildPopUpWithOptionType
                // used for the menu.
                OptionItemType currentItemType = OptionItemType.itemType(item.getItemId());
                switch (currentItemType) {
                    case SHARE_FACEBOOK: {
                        ShareUtilities.shareFiftySongsSongOnFacebook(mContext, mOptionGarsatixTrackEvent.garsatixTrack);
                        WebTrekkUtils.trackAction(mContext,  WebTrekkUtils.getShare(mContext, WebTrekkUtils.Section.MUSICA.getValue(),  WebTrekkUtils.SubSection.FIFTYSONG.getValue(), WebTrekkUtils.Type.BRANO.getValue(), mOptionGarsatixTrackEvent.garsatixTrack.name));
                        break;
                    }
                    // WhatsApp and email share without a WebTrekk call, unlike the Facebook, SMS
                    // and Messenger branches.
                    case WHATSAPP:
                    case EMAIL: {
                        ShareUtilities.shareFiftySongsSong(mContext, mOptionGarsatixTrackEvent.garsatixTrack, currentItemType);
                        break;
                    }
                    case SHARE_SMS: {
                        ShareUtilities.shareFiftySongsSong(mContext, mOptionGarsatixTrackEvent.garsatixTrack, currentItemType);
                        WebTrekkUtils.trackAction(mContext,  WebTrekkUtils.getShare(mContext, WebTrekkUtils.Section.MUSICA.getValue(),  WebTrekkUtils.SubSection.FIFTYSONG.getValue(), WebTrekkUtils.Type.BRANO.getValue(), mOptionGarsatixTrackEvent.garsatixTrack.name));
                        break;
                    }
                    case BUY_SONG: {
                        // This is the only branch that checks the event and its track for null
                        // before use.
                        if(mOptionGarsatixTrackEvent!=null && mOptionGarsatixTrackEvent.garsatixTrack!=null) {
                            Utilities.buySongOnPlayStore(mContext, mOptionGarsatixTrackEvent.garsatixTrack.getPersonasAsString(), mOptionGarsatixTrackEvent.garsatixTrack.name);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSongBuy(mContext, WebTrekkUtils.Section.MUSICA.getValue(), WebTrekkUtils.SubSection.FIFTYSONG.getValue(), mOptionGarsatixTrackEvent.garsatixTrack.name));
                        }
                        break;
                    }
                    case COPY_LINK: {
                        ShareUtilities.copyLink(mContext, mOptionGarsatixTrackEvent.garsatixTrack.url);
                        break;
                    }
                    case FACEBOOK_MESSENGER: {
                        ShareUtilities.shareFiftySongsSongOnFacebookMessenger(mContext, mOptionGarsatixTrackEvent.garsatixTrack);
                        WebTrekkUtils.trackAction(mContext,  WebTrekkUtils.getShare(mContext, WebTrekkUtils.Section.MUSICA.getValue(),  WebTrekkUtils.SubSection.FIFTYSONG.getValue(), WebTrekkUtils.Type.BRANO.getValue(), mOptionGarsatixTrackEvent.garsatixTrack.name));
                        break;
                    }
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        // Fills the menu with the SHARE_BUY option set before it is shown.
        ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_BUY, menu);
        menu.show();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores null if no request has finished yet, so the recreated fragment requests again.
        outState.putSerializable(FIFTY_SONG_KEY, mGarsatixChart);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private class FiftySongsRequestListner implements PendingRequestListener<GarsatixChartResponse> {

        @Override
        public void onRequestNotFound() {
            // Runs only when nothing is pending under hashCode(); ALWAYS_EXPIRED treats any cached
            // copy as stale, and a new listener of this type receives the result.
            FiftySongsRequest fiftySongsRequest = new FiftySongsRequest();
            // Keyed by the fragment's hashCode(), the key passed to addListenerIfPending.
            mUncachedSpiceManager.execute(fiftySongsRequest, FiftySongsFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new FiftySongsRequestListner());
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the loader is hidden, the list stays empty and no retry or second request
            // follows.
            hideLoading();
        }

        @Override
        public void onRequestSuccess(GarsatixChartResponse garsatixChartResponse) {
            hideLoading();
            mGarsatixChart = garsatixChartResponse;
            mAdapter.setData(mGarsatixChart);
            // The follow-up request is built from the chart just stored, so it must run only after
            // mGarsatixChart is set.
            enqueFiftySongsMissingArtistRequest();
        }
    }

    private class FiftySongsMissingArtistRequestListner implements PendingRequestListener<GarsatixChartResponse> {

        @Override
        public void onRequestNotFound() {
            // The request is handed the current mGarsatixChart, which is only non-null once a chart
            // request has succeeded.
            FiftySongsMissingArtistRequest fiftySongsMissingArtistRequest = new FiftySongsMissingArtistRequest(mGarsatixChart);
            // Keyed by the fragment's hashCode() + 1, the key used for the lookup.
            mUncachedSpiceManager.execute(fiftySongsMissingArtistRequest, FiftySongsFragment.this.hashCode() + 1, DurationInMillis.ALWAYS_EXPIRED, new FiftySongsMissingArtistRequestListner());
        }

        /**
         * A failure leaves the chart from the first request on screen.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(GarsatixChartResponse garsatixChartResponse) {
            // The whole chart is replaced, so later row taps index into the new track list.
            mGarsatixChart = garsatixChartResponse;
            mAdapter.setData(mGarsatixChart);
        }
    }

    @Override
    public void trackFragmentOpened() {
        // Without a context the open is not tracked now; the inherited trackOpened flag is set
        // instead.
        if (mContext != null)
            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSottoSezione(mContext, WebTrekkUtils.Section.MUSICA.getValue(), WebTrekkUtils.SubSection.FIFTYSONG.getValue()));
        else
            trackOpened = true;
    }
}
