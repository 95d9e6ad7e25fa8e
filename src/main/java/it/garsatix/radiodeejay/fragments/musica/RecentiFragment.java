/*
 * Shows the recently played songs in a list, loaded by a RoboSpice playlist request keyed by this
 * fragment's hashCode, with a separator row added whenever the program name changes. onCreateView
 * either restores the saved list from the Bundle or calls enqueRecentiRequest, which reattaches to
 * a request already in progress or, through onRequestNotFound, starts a new one. On success the
 * listener fills mSongList and the adapter with the same rows in the same order, so item clicks
 * and onSaveInstanceState index the list the user sees. Otto events from the rows open a share/buy
 * popup, and clicks on REAL_AUDIO rows open SongDetailActivity.
 */
package it.garsatix.radiodeejay.fragments.musica;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.SongDetailActivity;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.adapters.RecentiAdapter;
import it.garsatix.radiodeejay.bus.events.OptionEarOneSongEvent;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.SongDetail;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.earone.EarOnePlaylistResponse;
import it.garsatix.radiodeejay.models.earone.EarOneSong;
import it.garsatix.radiodeejay.spice.requests.PlaylistRequest;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Section;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.SubSection;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecentiFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores mSongList and onCreateView reads it back.
     */
    public static final String RECENTI_FRAGMENT = "recenti_fragment";

    private RecentiAdapter mAdapter;
    /**
     * Every row the adapter shows, separators included, so a list position is also an index here;
     * it stays null until a saved list is restored or a request succeeds.
     */
    private ArrayList<Serializable> mSongList;
    /**
     * Latest popup event; the menu handler reads the song from this field, so it always acts on
     * the row whose popup was opened last.
     */
    private OptionEarOneSongEvent mOptionEarOneSongEvent;

    View tappedItemView;

    /**
     * The loading indicator is hidden only by the listener's success or failure callback; if no
     * request is pending under this key, onRequestNotFound starts a new one.
     */
    private void enqueRecentiRequest() {
        showLoading();
        mUncachedSpiceManager.addListenerIfPending(EarOnePlaylistResponse.class, this.hashCode(), new RecentiRequestListner());
    }

    public static RecentiFragment newInstance() {
        RecentiFragment fragment = new RecentiFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_musica_recenti, null);
        super.initLoader(view);
        ListView listView = (ListView) view.findViewById(R.id.recent_song_list);
        mAdapter = new RecentiAdapter(mContext);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Reset on every view creation so that, without saved state, a rebuilt view fetches again
        // instead of keeping an older list.
        mSongList = null;
        // The stored value can be null when no fetch had succeeded before saving, and then a new
        // request is made below.
        if (savedInstanceState != null) mSongList = (ArrayList<Serializable>) savedInstanceState.getSerializable(RECENTI_FRAGMENT);

        if (mSongList != null) {
            mAdapter.setData(mSongList);
        } else {
            enqueRecentiRequest();
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Separators are EarOneSong objects too, so the cast holds for every position; the
        // layoutType check below lets only REAL_AUDIO rows open the detail screen.
        EarOneSong song = (EarOneSong) mSongList.get(position);
        LayoutType layoutType = song.layoutType;
        if (layoutType.equals(LayoutType.REAL_AUDIO)) {
            // The third argument is an empty string and the last two are null, so the detail
            // screen gets only title, artist and small cover URL.
            SongDetail songDetail = SongDetail.newInstance(song.title, song.artist, "", song.getSmallCoverUrl(), null, null);
            Intent intent = new Intent(mContext, SongDetailActivity.class);
            intent.putExtra("key_song_detail", songDetail);
            intent.putExtra("key_sender_section", Section.MUSICA.getValue());
            intent.putExtra("key_sender_subsection", SubSection.RECENTI.getValue());
            mContext.startActivity(intent);
        }
    }

    /**
     * Otto subscriber; the event carries the tapped row's view, which anchors the popup.
     */
    @Subscribe
    public void onOption(OptionEarOneSongEvent event) {
        mOptionEarOneSongEvent = event;
        tappedItemView = event.view;
        PopupMenu popup = new PopupMenu(mContext, tappedItemView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Maps the menu id to an option. WhatsApp, SMS and email use the same share call
                // with the type; SMS, Facebook, Messenger and buy also send a tracking action.
                OptionItemType type = OptionItemType.itemType(item.getItemId());
                switch (type) {
                    case WHATSAPP:
                        ShareUtilities.shareRecentiSong(mContext, mOptionEarOneSongEvent.earOneSong, type);
                        break;
                    case SHARE_SMS:
                        ShareUtilities.shareRecentiSong(mContext, mOptionEarOneSongEvent.earOneSong, type);
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, Section.MUSICA.getValue(), SubSection.RECENTI.getValue(), Type.BRANO.getValue(), mOptionEarOneSongEvent.earOneSong.title));
                        break;
                    case EMAIL:
                        ShareUtilities.shareRecentiSong(mContext, mOptionEarOneSongEvent.earOneSong, type);
                        break;
                    case SHARE_FACEBOOK:
                        ShareUtilities.shareRecentiSongOnFacebook(mContext, mOptionEarOneSongEvent.earOneSong);
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, Section.MUSICA.getValue(), SubSection.RECENTI.getValue(), Type.BRANO.getValue(), mOptionEarOneSongEvent.earOneSong.title));
                        break;
                    case FACEBOOK_MESSENGER:
                        ShareUtilities.shareRecentiSongOnFacebookMessenger(mContext, mOptionEarOneSongEvent.earOneSong);
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, Section.MUSICA.getValue(), SubSection.RECENTI.getValue(), Type.BRANO.getValue(), mOptionEarOneSongEvent.earOneSong.title));
                        break;
                    case BUY_SONG:
                        if (mOptionEarOneSongEvent != null && mOptionEarOneSongEvent.earOneSong != null) {
                            Utilities.buySongOnPlayStore(mContext, mOptionEarOneSongEvent.earOneSong.artist, mOptionEarOneSongEvent.earOneSong.title);
                            WebTrekkUtils.trackAction(mContext,WebTrekkUtils.getSongBuy(mContext,Section.MUSICA.getValue(), SubSection.RECENTI.getValue(), mOptionEarOneSongEvent.earOneSong.title));
                        }
                        break;
                    case COPY_LINK:
                        // Copies the radio link string resource, not a link to the selected song.
                        ShareUtilities.copyLink(mContext, mContext.getString(R.string.radio_link));
                        break;
                }
                // Returns false for every item, so the click is reported as not consumed.
                return false;
            }
        });
        // The menu entries come from the SHARE_BUY option set.
        ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_BUY, popup);
        popup.show();

    }

    /**
     * Receives the playlist result both when reattached by enqueRecentiRequest and when
     * onRequestNotFound runs the request itself.
     */
    private class RecentiRequestListner implements PendingRequestListener<EarOnePlaylistResponse> {

        @Override
        public void onRequestNotFound() {
            PlaylistRequest request = new PlaylistRequest();
            // The same hashCode key is used so addListenerIfPending can find this request later;
            // the cache duration ALWAYS_EXPIRED is passed to the uncached manager.
            mUncachedSpiceManager.execute(request,  RecentiFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new RecentiRequestListner());
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Only hides the loading indicator; the adapter keeps what it had and mSongList keeps
            // its value, which is null if nothing was loaded.
            hideLoading();
        }

        @Override
        public void onRequestSuccess(EarOnePlaylistResponse response) {
            hideLoading();
            List<EarOneSong> itemList = new ArrayList<>();
            List<EarOneSong> items = response.result;
            String lastProgramName = null;
            // Insert a separator row before each new program block
            for (EarOneSong song : items) {
                // Songs with an empty programName get no separator and leave lastProgramName
                // unchanged. For programs A, A, B the list becomes: separator "just played" text,
                // A, A, separator "B", B.
                if (!TextUtils.isEmpty(song.programName)) {
                    // The first named program is labelled with the just-played string, not its own
                    // name.
                    if (lastProgramName == null) {
                        lastProgramName = song.programName;
                        String justPlayedTitle = mContext.getString(R.string.onair_appena_suonati);
                        EarOneSong separator = new EarOneSong();
                        separator.layoutType = LayoutType.SEPARATOR;
                        separator.title = justPlayedTitle;
                        itemList.add(separator);
                    } else if (!song.programName.equals(lastProgramName)) {
                        lastProgramName = song.programName;
                        EarOneSong separator = new EarOneSong();
                        separator.layoutType = LayoutType.SEPARATOR;
                        separator.title = lastProgramName;
                        itemList.add(separator);
                    }
                }

                itemList.add(song);
            }
            // Copied into a Serializable list so onSaveInstanceState can put it into the Bundle.
            mSongList = new ArrayList<Serializable>(itemList);
            mAdapter.setData(itemList);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // May store null when no list was loaded, which makes the next onCreateView request the
        // playlist again.
        outState.putSerializable(RECENTI_FRAGMENT, mSongList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void trackFragmentOpened() {
        if(mContext != null){
            // The opening is tracked only when a context is available.
            WebTrekkUtils.trackAction(mContext,WebTrekkUtils.getAperturaSottoSezione(mContext,Section.MUSICA.getValue(), SubSection.RECENTI.getValue()));
        }else {
            // Without a context, only the trackOpened flag is set and no tracking action is sent
            // here.
            trackOpened = true;
        }
    }
}
