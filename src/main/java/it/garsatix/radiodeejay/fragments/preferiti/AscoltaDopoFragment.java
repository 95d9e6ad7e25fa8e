/*
 * Shows the stored "ascolta dopo" favourite audios in a list, loads them through a spice manager
 * request keyed by this fragment's hashCode, and starts playback of the tapped row. onResume, the
 * refresh bus event and removal from the popup menu all go through enqueueFavAudiosRequest, whose
 * success callback saves the response in mFavAudiosResponse and fills the adapter. A tap builds a
 * PlayInfo from that saved response, so playback depends on a request having succeeded first. An
 * option bus event opens a popup for sharing, copying the link or removal, and a switch stores the
 * background-save setting on the application.
 */
package it.garsatix.radiodeejay.fragments.preferiti;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.FavAudioAdapter;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixAscoltaDopoRefreshEvent;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixFavAudioEvent;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavAudiosResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayInfo.PlayInfoType;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.spice.requests.FavAudiosRequest;
import it.garsatix.radiodeejay.utils.DateUtilities;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Audio;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Section;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Service;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.SubSection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AscoltaDopoFragment extends BaseFragment implements OnItemClickListener {

    /**
     * Last response delivered to onRequestSuccess; startPlayPodcast indexes into it by list
     * position, so it is null until the first load completes and is also set to null when a null
     * response arrives.
     */
    private FavAudiosResponse mFavAudiosResponse;
    private FavAudioAdapter mFavAudioAdapter;
    /**
     * Item whose popup was opened most recently; the menu listener reads this field, not the
     * event, so a later onOption changes the target of any still-open menu.
     */
    private FavAudio mFavAudio;
    private RelativeLayout mNoDataFoundView;
    private SwitchCompat mOfflineSw;

    View tappedItemView;

    /**
     * Section and subsection values passed to every tracking call and to the player's tracking
     * data.
     */
    private Section wtSection = Section.PREFERITI;
    private SubSection wtSubSection = SubSection.ASCOLTA_DOPO;

    public AscoltaDopoFragment() {
    }

    public static AscoltaDopoFragment newInstance() {
        AscoltaDopoFragment fragment = new AscoltaDopoFragment();
        return fragment;
    }

    /**
     * Needs the fragment to be attached, since it reaches the application through getActivity();
     * it is called only from the switch listener.
     */
    private void changeDownloadInBackground(boolean isChecked) {
        GarsatixApplication application = (GarsatixApplication) getActivity().getApplication();
        application.setSaveListenLater(isChecked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_programmi_ascolta_dopo, null);
        initLoader(rootView);
        GarsatixApplication application = (GarsatixApplication) getActivity().getApplication();

        mNoDataFoundView = (RelativeLayout) rootView.findViewById(R.id.no_data_found);

        ListView listView = (ListView) rootView.findViewById(R.id.programmi_audio_preferiti_list);
        // The adapter's data is replaced by setData on each successful load, so its row order
        // matches mFavAudiosResponse.
        mFavAudioAdapter = new FavAudioAdapter(mContext, true);
        listView.setAdapter(mFavAudioAdapter);
        // Row taps go to onItemClick, which passes the row position on to startPlayPodcast.
        listView.setOnItemClickListener(this);

        mOfflineSw = (SwitchCompat) rootView.findViewById(R.id.offlineModeSwitch);
        // The switch starts from the stored application setting. The listener is attached only
        // afterwards, so this initial setChecked does not write the value back.
        mOfflineSw.setChecked(application.getSaveListenLaterEnabled());

        mOfflineSw.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The on or off event name is built for the new state but never passed to
                // trackAction; then the preference is persisted.
                if (isChecked) {
                    WebTrekkUtils.getSetOnSaveInBackground(mContext, Service.OFFLINE.getValue());
                } else {
                    WebTrekkUtils.getSetOffSaveInBackground(mContext, Service.OFFLINE.getValue());
                }

                changeDownloadInBackground(isChecked);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so additions or removals made elsewhere appear when the user
        // returns.
        enqueueFavAudiosRequest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void trackFragmentOpened() {
        // Without a context nothing is sent; the inherited trackOpened flag is set instead.
        if (mContext != null) {
            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSottoSezione(mContext, wtSection.getValue(), wtSubSection.getValue()));
            KruxUtils.trackSectionOpenTask(mContext, "preferiti_podcast", "homepage_sezione");
        } else {
            trackOpened = true;
        }
    }

    /**
     * The loader is shown first and hidden by the listener's success or failure callbacks.
     * addListenerIfPending joins a request already running under this fragment's hashCode; when
     * none is running, onRequestNotFound starts a new one, so repeated calls while loading add
     * listeners rather than duplicate requests.
     */
    private void enqueueFavAudiosRequest() {
        showLoading();
        mLocalSpiceManager.addListenerIfPending(FavAudiosResponse.class, hashCode(), new FavAudiosRequestListner());
    }

    /**
     * On failure only the loader is hidden; the list, the no-data view and mFavAudiosResponse keep
     * their previous state.
     */
    private class FavAudiosRequestListner implements PendingRequestListener<FavAudiosResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {
            FavAudiosRequest request = new FavAudiosRequest();
            // Uses the same hashCode() key that addListenerIfPending looks up, so a later call
            // finds this request while it is in flight. A cache duration of ALWAYS_EXPIRED is passed to the
            // spice manager.
            mLocalSpiceManager.execute(request, AscoltaDopoFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new FavAudiosRequestListner());
        }

        @Override
        public void onRequestSuccess(FavAudiosResponse favAudiosResponse) {
            hideLoading();
            // Saved before the null check, so a null response also clears the data
            // startPlayPodcast relies on, while the adapter keeps showing its previous rows.
            mFavAudiosResponse = favAudiosResponse;

            if (favAudiosResponse != null) {
                // A null response and an empty list both show the no-data view; an empty list
                // empties the adapter too, so no removed item stays listed.
                if (favAudiosResponse.getFavouriteAudios() != null && favAudiosResponse.getFavouriteAudios().size() > 0) {
                    mNoDataFoundView.setVisibility(View.GONE);
                    mFavAudioAdapter.setData(favAudiosResponse.getFavouriteAudios());
                } else {
                    mNoDataFoundView.setVisibility(View.VISIBLE);
                    mFavAudioAdapter.setData(new ArrayList<FavAudio>());
                }
            } else {
                mNoDataFoundView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is used directly as an index into mFavAudiosResponse, which holds
        // because the adapter was filled from that same list.
        startPlayPodcast(position);
    }

    @Subscribe
    public void onOption(OptionGarsatixFavAudioEvent event) {

        // Both are kept in fields so the menu listener and the popup anchor refer to the tapped
        // row.
        mFavAudio = event.favAudio;
        tappedItemView = event.view;

        PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu item ids are mapped back to option types; types not handled in the switch
                // fall through with no action.
                OptionItemType type = OptionItemType.itemType(item.getItemId());

                switch (type) {
                    case SHARE_SMS:
                        // Reloaded items share their program detail, podcasts share the FavAudio
                        // itself; any other layout type shares nothing, yet the share is still
                        // tracked.
                        if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_RELOADED) {
                            ShareUtilities.shareReloaded(mContext, mFavAudio.garsatixProgramDetailResponse, type);
                        } else if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST) {
                            ShareUtilities.sharePodcast(mContext, mFavAudio, type);
                        }

                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, wtSection.getValue(), wtSubSection.getValue(), Audio.PODCAST.getValue(), mFavAudio.id));
                        break;
                    // These two channels share the same way as SMS but send no tracking action.
                    case EMAIL:
                    case WHATSAPP:
                        if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_RELOADED) {
                            ShareUtilities.shareReloaded(mContext, mFavAudio.garsatixProgramDetailResponse, type);
                        } else if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST) {
                            ShareUtilities.sharePodcast(mContext, mFavAudio, type);
                        }
                        break;
                    case SHARE_FACEBOOK:
                        if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_RELOADED) {
                            ShareUtilities.shareReloadedOnFacebook(mContext, mFavAudio.garsatixProgramDetailResponse);
                        } else if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST) {
                            ShareUtilities.sharePodcastOnFacebook(mContext, mFavAudio);
                        }
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, wtSection.getValue(), wtSubSection.getValue(), Audio.PODCAST.getValue(), mFavAudio.id));
                        break;
                    case FACEBOOK_MESSENGER:
                        if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_RELOADED) {
                            ShareUtilities.shareReloadedOnFacebookMessenger(mContext, mFavAudio.garsatixProgramDetailResponse);
                        } else if (mFavAudio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST) {
                            ShareUtilities.sharePodcastOnFacebookMessenger(mContext, mFavAudio);
                        }
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, wtSection.getValue(), wtSubSection.getValue(), Audio.PODCAST.getValue(), mFavAudio.id));
                        break;
                    case REM_FROM_FAV_GENERIC:
                        // The item is removed from local storage, then the list is reloaded so the
                        // removed row disappears; the toast confirms removal without waiting for
                        // that reload.
                        GarsatixApplication.getInstance().getOrmHelper().removeFavAudio(mFavAudio);
                        enqueueFavAudiosRequest();
                        Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_ascoltadopo), Toast.LENGTH_SHORT).show();
                        break;
                    case COPY_LINK:
                        // The link comes from the program detail whatever the item's layout type.
                        ShareUtilities.copyLink(mContext, mFavAudio.garsatixProgramDetailResponse.programUrl);
                        break;
                }
                // Returning false reports the click as not consumed to PopupMenu.
                return false;
            }
        });

        // The menu items are added for the share-and-remove option set before the popup is shown.
        ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_REMOVE_FROM_ASCOLTADOPO, popupMenu);

        popupMenu.show();
    }

    @Subscribe
    public void onRefreshList(OptionGarsatixAscoltaDopoRefreshEvent event) {
        enqueueFavAudiosRequest();
    }

    /**
     * Builds the play queue from playable items only and shifts the start index past skipped ones.
     * Example: types [PODCAST, other, RELOADED, REAL_AUDIO] with position 2 gives count 3, urls
     * for items 0, 2 and 3, urlPosition decremented once at i=1 to 1, which points to the RELOADED
     * item.
     */
    private void startPlayPodcast(int position) {
        PlayInfo info = new PlayInfo();
        info.type = PlayInfoType.ASCOLTA_DOPO;
        info.section = "sezione=musica_preferiti";

        // First pass sizes the urls array exactly to the number of playable items.
        int count = 0;

        for (FavAudio audio : mFavAudiosResponse.getFavouriteAudios()) {
            if (audio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST || audio.audioLayoutType == LayoutType.REAL_AUDIO_RELOADED || audio.audioLayoutType == LayoutType.REAL_AUDIO) {
                count++;
            }
        }

        String[] urls = new String[count];
        int urlIndex = 0;
        int urlPosition = position;
        List<FavAudio> favRegistrazioni = new ArrayList<FavAudio>();

        // Second pass fills urls and favRegistrazioni in the same order, so index k in one matches
        // index k in the other.
        for (int i = 0; i < mFavAudiosResponse.getFavouriteAudios().size(); i++) {
            FavAudio audio = mFavAudiosResponse.getFavouriteAudios().get(i);

            if (audio.audioLayoutType == LayoutType.REAL_AUDIO_PODCAST || audio.audioLayoutType == LayoutType.REAL_AUDIO_RELOADED || audio.audioLayoutType == LayoutType.REAL_AUDIO) {
                String url = audio.file;

                // Prefer the locally saved copy when available
                if (GarsatixApplication.getInstance().checkIfSavedLocally(audio)) {
                    // The local path is files dir plus the encoded name; if no name can be derived
                    // or the file is missing, the remote URL stays.
                    String fileName = Utilities.getLocalFileNameEncoded(url);
                    if (fileName != null) {
                        File file = new File(getActivity().getFilesDir() + "/" + fileName);
                        if (file.exists()) {
                            url = file.getAbsolutePath();
                        }
                    }
                }

                urls[urlIndex] = url;
                // Writes a dd/MM/yyyy display date onto the shared program detail object, so each
                // audio here needs a non-null garsatixProgramDetailResponse.
                audio.garsatixProgramDetailResponse.date = DateUtilities.convertDateToString(audio.day, "dd/MM/yyyy");
                favRegistrazioni.add(audio);
                urlIndex++;
            } else {
                // Skipped items up to the tapped one shift the start index
                if (i <= position) {
                    urlPosition--;
                }
            }
        }

        // A fresh response holding only the playable items becomes the player's data, parallel to
        // urls.
        FavAudiosResponse response = new FavAudiosResponse();
        response.setFavouriteAudios(favRegistrazioni);
        info.data = response;
        info.urls = urls;
        info.urlIndex = urlPosition;

        PlayerWebTrekk playerWebTrekk = new PlayerWebTrekk();
        playerWebTrekk.section = wtSection.getValue();
        playerWebTrekk.subSection = wtSubSection.getValue();
        playerWebTrekk.audio = Audio.PODCAST.getValue();
        // The tracking id is read from the unfiltered list at the tapped position, so it is the
        // tapped item's id even when items were skipped.
        playerWebTrekk.id = mFavAudiosResponse.getFavouriteAudios().get(position).id;
        info.playerWebTrekk = playerWebTrekk;

        // Playback starts with the queue, start index and tracking data gathered above.
        PlayerController.playNewStream(this.mContext, info);
    }

}
