/*
 * Shows a chart of songs in a list, loaded in two steps through the uncached RoboSpice manager: a
 * base chart request and, once it succeeds, a second request built from that chart whose result
 * replaces it. Each step first calls addListenerIfPending with its own key: hashCode() for the
 * base chart and hashCode() + 1 for the second. A new request runs only from onRequestNotFound, so
 * a request still in flight after the fragment is recreated is joined rather than sent again. The
 * latest chart is saved in the instance state and shown on recreation with no new request. Tapping
 * a row opens SongDetailActivity for that track, and an Otto OptionGarsatixTrackEvent opens a
 * share and buy popup for the track it carries.
 */
package it.garsatix.radiodeejay.fragments.whatshot;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixTrack;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixChartResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.spice.requests.FiftySongsMissingArtistRequest;
import it.garsatix.radiodeejay.spice.requests.FiftySongsRequest;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

public class FiftySongsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the Serializable chart and onCreateView
     * reads it back.
     */
    public final static String FIFTY_SONG_KEY = "fifty_song_key";

    /**
     * Chart shown in the list. It stays null until the first request succeeds or a saved chart is
     * restored, and each later success replaces it, including the completed chart from the second
     * request.
     */
    private GarsatixChartResponse mGarsatixChart;

    private FiftySongAdapter mAdapter;

    /**
     * Latest option event from the bus. The popup listener reads its track only when an item is
     * picked, so a newer event changes which track is shared or bought.
     */
    private OptionGarsatixTrackEvent mOptionGarsatixTrackEvent;

    /**
     * Row view carried by the latest option event; each popup is anchored to it.
     */
    View tappedItemView;

    // Completes the artist info of the already loaded chart.
    private void enqueFiftySongsMissingArtistRequest() {
        // Key hashCode() + 1 keeps this request apart from the base chart request on hashCode(),
        // since both return GarsatixChartResponse. If nothing is pending under this key, the
        // listener's onRequestNotFound executes a new request.
        mUncachedSpiceManager.addListenerIfPending(GarsatixChartResponse.class, hashCode() + 1, new FiftySongsMissingArtistRequestListner());
    }

    private void enqueFiftySongsRequest() {
        // The loading view stays until the base listener gets a success or a failure; it is not
        // shown for the second request.
        showLoading();
        // If a request under this key is still pending, for example one started before a rotation,
        // the new listener attaches to it; otherwise its onRequestNotFound starts one.
        mUncachedSpiceManager.addListenerIfPending(GarsatixChartResponse.class, hashCode(), new FiftySongsRequestListner());
    }

    public static FiftySongsFragment newInstance() {
        FiftySongsFragment f = new FiftySongsFragment();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_musica_fiftysongs, null);

        initLoader(view);

        ListView listView = (ListView) view.findViewById(R.id.fifty_song_list);
        mAdapter = new FiftySongAdapter(mContext);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        /**
         * We rotate the screen, the Fragment is recreated, and we have to retrieve last time we called the server.
         */
        mGarsatixChart = savedInstanceState != null ? (GarsatixChartResponse) savedInstanceState.getSerializable(FIFTY_SONG_KEY) : null;

        // A restored chart is shown as it is and neither request runs again.
        if (mGarsatixChart != null) {
            mAdapter.setData(mGarsatixChart);
        } else {
            enqueFiftySongsRequest();
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ImageView iv_song = (ImageView) view.findViewById(R.id.iv_song);

        // Relies on the list rows matching mGarsatixChart.tracks one to one. Clicks can only arrive
        // after setData, so mGarsatixChart is not null here.
        GarsatixTrack track = mGarsatixChart.tracks.get(position);
        // An advert row has no song to open
        if (track.layoutType != LayoutType.REAL_AUDIO) {
            return;
        }
        // The image reference comes from the row ImageView's tag, and the cast needs that tag to
        // be a String or null.
        SongDetail songDetail = SongDetail.newInstance(track.name, track.getPersonasAsString(), track.trackAudioFile, (String) iv_song.getTag(), null, track.singRingId);

        Intent intent = new Intent(mContext, SongDetailActivity.class);
        intent.putExtra("key_song_detail", songDetail);
        intent.putExtra("key_sender_section", WebTrekkUtils.Section.MUSICA.getValue());
        intent.putExtra("key_sender_subsection", WebTrekkUtils.SubSection.FIFTYSONG.getValue());
        mContext.startActivity(intent);

    }

    @Subscribe
    public void onOption(OptionGarsatixTrackEvent event) {
        mOptionGarsatixTrackEvent = event;
        tappedItemView = event.view;

        // A new PopupMenu anchored to the tapped row is built for each event, and each picked item
        // id is mapped back through OptionItemType.itemType.
        final PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                OptionItemType optionItemType = OptionItemType.itemType(item.getItemId());

                // Facebook, Messenger and SMS shares are tracked as WebTrekk share actions; email
                // and WhatsApp shares and link copying are not tracked.
                switch (optionItemType) {
                    case SHARE_FACEBOOK:
                        ShareUtilities.shareFiftySongsSongOnFacebook(mContext, mOptionGarsatixTrackEvent.garsatixTrack);

                        WebTrekkUtils.trackAction(mContext,
                            WebTrekkUtils.getShare(
                                mContext,
                                WebTrekkUtils.Section.MUSICA.getValue(),
                                WebTrekkUtils.SubSection.FIFTYSONG.getValue(),
                                WebTrekkUtils.Type.BRANO.getValue(),
                                mOptionGarsatixTrackEvent.garsatixTrack.name
                            )
                        );

                        return false;

                    case FACEBOOK_MESSENGER:
                        ShareUtilities.shareFiftySongsSongOnFacebookMessenger(mContext, mOptionGarsatixTrackEvent.garsatixTrack);

                        WebTrekkUtils.trackAction(mContext,
                            WebTrekkUtils.getShare(
                                mContext,
                                WebTrekkUtils.Section.MUSICA.getValue(),
                                WebTrekkUtils.SubSection.FIFTYSONG.getValue(),
                                WebTrekkUtils.Type.BRANO.getValue(),
                                mOptionGarsatixTrackEvent.garsatixTrack.name
                            )
                        );

                        return false;

                    case SHARE_SMS:
                        ShareUtilities.shareFiftySongsSong(mContext, mOptionGarsatixTrackEvent.garsatixTrack, optionItemType);

                        WebTrekkUtils.trackAction(mContext,
                            WebTrekkUtils.getShare(
                                mContext,
                                WebTrekkUtils.Section.MUSICA.getValue(),
                                WebTrekkUtils.SubSection.FIFTYSONG.getValue(),
                                WebTrekkUtils.Type.BRANO.getValue(),
                                mOptionGarsatixTrackEvent.garsatixTrack.name
                            )
                        );

                        return false;

                    case EMAIL:
                    case WHATSAPP:
                        ShareUtilities.shareFiftySongsSong(mContext, mOptionGarsatixTrackEvent.garsatixTrack, optionItemType);
                        return false;

                    case COPY_LINK:
                        ShareUtilities.copyLink(mContext, mOptionGarsatixTrackEvent.garsatixTrack.url);

                        return false;

                    case BUY_SONG:
                        // If the event or its track is null, this case falls through to default
                        // and returns false without buying or tracking.
                        if (mOptionGarsatixTrackEvent != null && mOptionGarsatixTrackEvent.garsatixTrack != null) {
                            Utilities.buySongOnPlayStore(mContext, mOptionGarsatixTrackEvent.garsatixTrack.getPersonasAsString(), mOptionGarsatixTrackEvent.garsatixTrack.name);

                            WebTrekkUtils.trackAction(mContext,
                                WebTrekkUtils.getSongBuy(
                                    mContext,
                                    WebTrekkUtils.Section.MUSICA.getValue(),
                                    WebTrekkUtils.SubSection.FIFTYSONG.getValue(),
                                    mOptionGarsatixTrackEvent.garsatixTrack.name
                                )
                            );

                            return false;
                        }
                    default:
                        return false;
                }
            }
        });
        // Menu items are added after the listener is set and before show(), using the SHARE_BUY
        // option type.
        ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_BUY, popupMenu);
        popupMenu.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null, and onCreateView then treats it as missing and sends the request
        // again.
        outState.putSerializable(FIFTY_SONG_KEY, mGarsatixChart);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void trackFragmentOpened() {
        // Without a context nothing is sent, and only the inherited trackOpened flag is set.
        if (mContext != null) {
            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSottoSezione(mContext, WebTrekkUtils.Section.WEB.getValue(), WebTrekkUtils.SubSection.FIFTYSONG.getValue()));
            KruxUtils.trackSectionOpenTask(mContext, "http://www.musicstation.example/classifiche/", "homepage_sezione");
        } else {
            trackOpened = true;
        }

    }

    /**
     * Listener for the base chart request, used both to attach to a pending request and to execute
     * a new one.
     */
    private class FiftySongsRequestListner implements PendingRequestListener<GarsatixChartResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the list keeps what it already showed, and nothing retries on its own.
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {
            FiftySongsRequest request = new FiftySongsRequest();
            // A cache duration of ALWAYS_EXPIRED is passed with the uncached manager, and the key matches the
            // one used in addListenerIfPending.
            mUncachedSpiceManager.execute(request, FiftySongsFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new FiftySongsRequestListner());
        }

        @Override
        public void onRequestSuccess(GarsatixChartResponse result) {
            hideLoading();

            mGarsatixChart = result;
            mAdapter.setData(mGarsatixChart);
            // Chained only after the base chart arrives, because the second request is built from
            // mGarsatixChart.
            enqueFiftySongsMissingArtistRequest();
        }
    }

    private class FiftySongsMissingArtistRequestListner implements PendingRequestListener<GarsatixChartResponse> {

        @Override
        public void onRequestNotFound() {
            // Runs only after onRequestSuccess of the base request has set mGarsatixChart.
            FiftySongsMissingArtistRequest request = new FiftySongsMissingArtistRequest(mGarsatixChart);
            // Uses the same hashCode() + 1 key as enqueFiftySongsMissingArtistRequest, so a later
            // addListenerIfPending call finds this request.
            mUncachedSpiceManager.execute(request, FiftySongsFragment.this.hashCode() + 1, DurationInMillis.ALWAYS_EXPIRED, new FiftySongsMissingArtistRequestListner());
        }

        /**
         * Replaces the chart with the one holding the missing track info and refreshes the list.
         */
        @Override
        public void onRequestSuccess(GarsatixChartResponse result) {
            mGarsatixChart = result;
            mAdapter.setData(mGarsatixChart);
        }

        /**
         * A failure leaves the base chart on screen. The loading view needs no change because the
         * base request already hid it.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }
    }
}
