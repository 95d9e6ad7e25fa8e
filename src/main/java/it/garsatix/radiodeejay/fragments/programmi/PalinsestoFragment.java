/*
 * Shows the radio schedule in a list with sticky headers, fed by the application object. The
 * fragment registers itself as the app's loader listener and asks for a load on every start; the
 * adapter is filled only when onPalinsestoLoaderLoaded delivers a non-null response. Tapping a row
 * opens ProgramDetailActivity for that program. An options event from the bus starts a favourite
 * lookup on the uncached spice manager. When the lookup succeeds it builds a popup menu whose
 * share, favourite and notification actions act on the program the lookup captured. Favourite
 * changes are sent to the server with a preference-device request and announced with a refresh
 * event on the bus.
 */
package it.garsatix.radiodeejay.fragments.programmi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.ProgramDetailActivity;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.adapters.PalinsestoAdapter;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixFavProgramRefreshEvent;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixPalinsestoProgramEvent;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixPalinsestoResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.spice.requests.FavProgramRequest;
import it.garsatix.radiodeejay.spice.requests.SetPreferenceDeviceRequest;
import it.garsatix.radiodeejay.utils.ProgramsAlertUtils;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import retrofit.client.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PalinsestoFragment extends BaseFragment implements AdapterView.OnItemClickListener, GarsatixApplication.PalinsestoLoaderListener{

    private StickyListHeadersListView mListView;
    private PalinsestoAdapter mAdapter;

    /**
     * Latest schedule: it starts as whatever the application already holds and is replaced on each
     * non-null load. onItemClick indexes its programsList.
     */
    private GarsatixPalinsestoResponse mGarsatixPalinsestoResponse;

    /**
     * Row view from the last options event, used as the anchor of the popup built when the
     * favourite lookup returns. A second event that arrives before that return moves the anchor.
     */
    View tappedItemView;

    /**
     * Program acted on by the open popup's menu actions, set in onRequestSuccess just before the
     * popup is built.
     */
    private GarsatixPalinsestoProgram mGarsatixPalinsestoProgram;
    /**
     * Stored favourite record used by the remove action. It is only assigned when a lookup returns
     * a record, so after a null result it keeps the previous value.
     */
    private FavProgram mFavProgram;

    /**
     * Selects the share layout with either the add-to-favourites or the remove-from-favourites
     * item.
     */
    private OptionsAdapter.OptionType mOptionType;

    public static PalinsestoFragment newInstance(){
        return new PalinsestoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_programmi_palinsesto, null);

        // viene inizializzato il loader
        initLoader(rootView);

        // caricamento della lista con header fissi
        mListView = (StickyListHeadersListView) rootView.findViewById(R.id.list);

        mAdapter = new PalinsestoAdapter(mContext);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);


        // The listener is registered here, before onStart requests a load, so the response reaches
        // this fragment. The loading view shown below stays up until a non-null response arrives.
        GarsatixApplication app = (GarsatixApplication) getActivity().getApplication();
        mGarsatixPalinsestoResponse = app.getGarsatixPalinsestoResponse();
        app.setPalinsestoLoaderListener(this);

        // Entrando, mostriamo subito il loader
        showLoading();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        GarsatixApplication app = (GarsatixApplication) getActivity().getApplication();
        // Runs on every start with true. The result comes back through onPalinsestoLoaderLoaded,
        // not as a return value.
        app.loadPalinsestoRequest(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, ProgramDetailActivity.class);
        // The position is used directly as an index into programsList, so adapter rows must map
        // one-to-one and in order onto that list; for example, position 3 sends
        // programsList.get(3).
        intent.putExtra("palinsesto_program", mGarsatixPalinsestoResponse.programsList.get(position));
        intent.putExtra("program_Sender", ProgramDetailActivity.SENDER.PALINSESTO);
        startActivity(intent);
    }

    /**
     * Otto delivers a row's options event here. The view is kept in a field, while the program
     * travels inside the lookup listener.
     */
    @Subscribe
    public void onOption(OptionGarsatixPalinsestoProgramEvent event){

        tappedItemView = event.view;

        enqueGetFavProgramRequestForDialog(event.garsatixPalinsestoProgram);
    }


    private void enqueGetFavProgramRequestForDialog(GarsatixPalinsestoProgram garsatixPalinsestoProgram){
        // Looks for a lookup pending under the fragment's hashCode(). onRequestNotFound runs the
        // request under the listener's own hashCode(), so a second tap starts another lookup.
        mUncachedSpiceManager.addListenerIfPending(FavProgram.class, hashCode(), new GetFavProgramRequestListener(garsatixPalinsestoProgram));
    }

    @Override
    public void onPalinsestoLoaderLoaded(GarsatixPalinsestoResponse response) {
        // A null response is ignored, which leaves the loader visible and the previous data in
        // place.
        if(response != null) {
            hideLoading();
            mGarsatixPalinsestoResponse = response;
            mAdapter.setData(mGarsatixPalinsestoResponse);
            // Jumps the list to row indexOnAir; for example, 5 brings the sixth entry into view.
            mListView.setSelection(mGarsatixPalinsestoResponse.indexOnAir);
        }
    }

    /**
     * Listener for the favourite lookup of one program. Because it holds its own program, the
     * popup acts on the item whose lookup returned, even though the popup state lives in shared
     * fields.
     */
    private class GetFavProgramRequestListener implements PendingRequestListener<FavProgram> {

        private GarsatixPalinsestoProgram garsatixPalinsestoProgram;

        public GetFavProgramRequestListener(GarsatixPalinsestoProgram garsatixPalinsestoProgram) {
            this.garsatixPalinsestoProgram = garsatixPalinsestoProgram;
        }

        @Override
        public void onRequestNotFound() {
            FavProgramRequest favProgramRequest = new FavProgramRequest(garsatixPalinsestoProgram.id);
            // Cache duration ALWAYS_EXPIRED with the uncached manager, so every lookup reaches the network.
            // The new listener captures the same program, so the popup is built for the item that
            // was tapped.
            mUncachedSpiceManager.execute(favProgramRequest, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new GetFavProgramRequestListener(garsatixPalinsestoProgram));
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(FavProgram favProgram) {

            // A non-null result means the program is already a favourite, so the popup offers
            // removal. A null result means it is not, so the popup offers adding.
            if(favProgram != null) {
                mFavProgram = favProgram;
                mOptionType = OptionsAdapter.OptionType.SHARE_REMOVE_FROM_FAV;
            } else {
                mOptionType = OptionsAdapter.OptionType.SHARE_ADD_TO_FAV;
            }

            mGarsatixPalinsestoProgram = garsatixPalinsestoProgram;

            PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // itemType turns the clicked menu id back into the OptionItemType whose items
                    // buildPopUpWithOptionType added below.
                    OptionItemType optionItemType = OptionItemType.itemType(item.getItemId());
                    switch (optionItemType) {
                        case SHARE_FACEBOOK:
                            ShareUtilities.sharePalinsestoProgramOnFacebook(mContext, mGarsatixPalinsestoProgram);

                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext,
                                    WebTrekkUtils.Section.PROGRAMMI.getValue(),
                                    WebTrekkUtils.SubSection.PALINSESTO.getValue(),
                                    WebTrekkUtils.Type.PROGRAMMA.getValue(),
                                    mGarsatixPalinsestoProgram.id));
                            break;

                        case SHARE_SMS:
                            ShareUtilities.sharePalinsestoProgram(mContext, mGarsatixPalinsestoProgram, optionItemType);

                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext,
                                    WebTrekkUtils.Section.PROGRAMMI.getValue(),
                                    WebTrekkUtils.SubSection.PALINSESTO.getValue(),
                                    WebTrekkUtils.Type.PROGRAMMA.getValue(),
                                    mGarsatixPalinsestoProgram.id));
                            break;

                        // Email and WhatsApp share without a tracking call, unlike Facebook and
                        // SMS.
                        case EMAIL:
                        case WHATSAPP:
                            ShareUtilities.sharePalinsestoProgram(mContext, mGarsatixPalinsestoProgram, optionItemType);
                            break;

                        case COPY_LINK:
                            // Copia negli appunti del dispositivo
                            ShareUtilities.copyLink(mContext, mGarsatixPalinsestoProgram.url);
                            break;

                        case ADD_TO_FAV_GENERIC:
                            // salva il programma nei favoriti
                            FavProgram favProgram = FavProgram.newInstance(mGarsatixPalinsestoProgram.id,
                                    mGarsatixPalinsestoProgram.title,
                                    mGarsatixPalinsestoProgram.images,
                                    mGarsatixPalinsestoProgram.url);
                            // Saves the favourite locally first, then sends it to the server with
                            // status true, then posts a refresh event so bus subscribers can
                            // reload their favourites.
                            GarsatixApplication.getInstance().getOrmHelper().addFavProgram(favProgram);
                            enqueSetPreferenceDeviceRequest(mGarsatixPalinsestoProgram.id,mGarsatixPalinsestoProgram.title,true);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_fav), Toast.LENGTH_SHORT).show();

                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSaveFavourite(mContext,
                                    WebTrekkUtils.Section.PROGRAMMI.getValue(),
                                    WebTrekkUtils.SubSection.PALINSESTO.getValue(),
                                    WebTrekkUtils.Type.PROGRAMMA.getValue(),
                                    mGarsatixPalinsestoProgram.id));

                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramRefreshEvent.newInstance());
                            break;
                        case REM_FROM_FAV_GENERIC:
                            // rimuove il programma dai favoriti
                            GarsatixApplication.getInstance().getOrmHelper().removeFavProgram(mFavProgram);
                            // rimozione sul server del preference_device
                            enqueSetPreferenceDeviceRequest(mFavProgram.id, mFavProgram.title, false);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_fav), Toast.LENGTH_SHORT).show();
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramRefreshEvent.newInstance());
                            break;
                        case ADD_TO_PROGRAM_NOTIF:
                            ProgramsAlertUtils.scheduleNotificationForProgramId(mContext.getApplicationContext(), mGarsatixPalinsestoProgram.id);
                            Toast.makeText(mContext, R.string.tst_added_notif, Toast.LENGTH_SHORT).show();
                            break;
                        case REM_FROM_PROGRAM_NOTIF:
                            ProgramsAlertUtils.cancelNotificationForProgramId(mContext.getApplicationContext(), mGarsatixPalinsestoProgram.id);
                            Toast.makeText(mContext, R.string.tst_removed_notif, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });

            // Both calls add items to the same menu: first the share and favourite options, then
            // an add or remove notification item, depending on whether an alert already exists for
            // this program id.
            ShareUtilities.buildPopUpWithOptionType(mOptionType, popupMenu);
            OptionsAdapter.OptionType optionType = (ProgramsAlertUtils.thereIsNotificationSetForProgramId(getActivity(), mGarsatixPalinsestoProgram.id)) ? OptionsAdapter.OptionType.REMOVE_PROGRAM_NOTIF : OptionsAdapter.OptionType.ADD_PROGRAM_NOTIF;
            ShareUtilities.buildPopUpWithOptionType(optionType, popupMenu);

            popupMenu.show();

        }
    }

    /**
     * Sends a favourite change to the server, where status true adds and false removes. It follows
     * the same pending-listener pattern as the favourite lookup.
     */
    private void enqueSetPreferenceDeviceRequest(String id, String title, Boolean status){
        mUncachedSpiceManager.addListenerIfPending(Response.class, hashCode(), new SetPreferenceDeviceListener(id, title, status));
    }

    private class SetPreferenceDeviceListener implements PendingRequestListener<Response> {
        Boolean mSetPreference;
        String mProgramId;
        String mProgramName;

        public SetPreferenceDeviceListener(String programId, String programName, Boolean setPreference) {
            this.mProgramId = programId;
            this.mProgramName = programName;
            this.mSetPreference = setPreference;
        }

        @Override
        public void onRequestNotFound() {
            SetPreferenceDeviceRequest setPreferenceDeviceRequest = new SetPreferenceDeviceRequest(mProgramId, mProgramName, mSetPreference);
            // ALWAYS_EXPIRED keeps a cached Response from being reused, so each change is sent.
            mUncachedSpiceManager.execute(setPreferenceDeviceRequest, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new SetPreferenceDeviceListener(mProgramId, mProgramName, mSetPreference));
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The failure is only logged, and the local favourite change already made is kept.
            Log.d("DEVLOG", "Errore: "+spiceException.getMessage());
        }

        @Override
        public void onRequestSuccess(Response response) {
        }
    }

    @Override
    public void trackFragmentOpened() {
        // Tracking needs a context, so without one the inherited trackOpened flag is set instead.
        if(mContext != null) {
            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSottoSezione(mContext, WebTrekkUtils.Section.PROGRAMMI.getValue(), WebTrekkUtils.SubSection.PALINSESTO.getValue()));
            KruxUtils.trackSectionOpenTask(mContext, "http://www.station.example/palinsesti/radio/", "homepage_sezione");
        } else {
            trackOpened = true;
        }
    }

}
