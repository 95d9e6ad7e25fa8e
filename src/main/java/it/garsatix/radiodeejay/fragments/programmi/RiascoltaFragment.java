/*
 * Shows the list of on-demand programs in a ListView. The list is fetched once through the
 * uncached RoboSpice manager unless a copy was saved across recreation. The schedule (palinsesto)
 * is read from the application object, or the fragment waits for its loader callback. Tapping a
 * row opens a detail activity with the program and the URL matched from the schedule by id. An
 * option event from the bus first looks up whether the program is a favourite, then builds a popup
 * menu whose entries share, copy the link, add or remove the favourite locally and on the server,
 * or schedule or cancel a notification. Every network call first tries to attach to a pending
 * request with the same key and executes a new one only when none is found.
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
import android.widget.ListView;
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
import it.garsatix.radiodeejay.adapters.RiascoltaAdapter;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixFavProgramRefreshEvent;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixOnDemandEvent;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnDemandResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixPalinsestoResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.spice.requests.FavProgramRequest;
import it.garsatix.radiodeejay.spice.requests.OnDemandRequest;
import it.garsatix.radiodeejay.spice.requests.SetPreferenceDeviceRequest;
import it.garsatix.radiodeejay.utils.ProgrammeNotificationObject;
import it.garsatix.radiodeejay.utils.ProgramsAlertUtils;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import retrofit.client.Response;

/**
 * Acts as its own item-click listener and as the application's schedule-loader listener, which is
 * registered in onCreateView only when no schedule is cached yet.
 */
public class RiascoltaFragment extends BaseFragment implements AdapterView.OnItemClickListener, GarsatixApplication.PalinsestoLoaderListener {

    /**
     * Program the popup menu acts on; it is set in the favourite lookup's onRequestSuccess, so
     * menu actions use the program whose lookup completed last.
     */
    private GarsatixOnDemand mGarsatixOnDemand;
    private RiascoltaAdapter mAdapter;

    /**
     * Chooses the favourite entry the popup shows: remove when the lookup returned a stored
     * record, add when it returned null.
     */
    private OptionsAdapter.OptionType mOptionType;
    /**
     * Stored favourite record from the last lookup that found one; it is not cleared when a later
     * lookup returns null.
     */
    private FavProgram mFavProgram;

    /**
     * Schedule used only to map an on-demand id to its URL; it stays null until the application
     * has it or onPalinsestoLoaderLoaded delivers it.
     */
    private GarsatixPalinsestoResponse mGarsatixPalinsestoResponse;
    /**
     * Last on-demand response; it is the same object handed to the adapter, and row positions
     * index its programs list.
     */
    private GarsatixOnDemandResponse mGarsatixOnDemandResponse;

    /**
     * Anchor view for the popup, taken from the option event before the favourite lookup starts.
     */
    View tappedItemView;

    /**
     * Bundle keys written in onSaveInstanceState; only RIASCOLTA_KEY is read back in onCreateView.
     */
    public static final String RIASCOLTA_KEY = "riascolta_key";
    public static final String PALINSESTO_KEY = "palinsesto_key";

    public RiascoltaFragment() {
    }

    public static RiascoltaFragment newInstance() {
        return new RiascoltaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout parameters are not applied here; the
        // ListView adds the view to its own parent.
        View v = inflater.inflate(R.layout.fragment_programmi_riascolta, null);
        initLoader(v);

        // La listView è quella che visualizza i programmi da riascoltare
        ListView listView = (ListView) v.findViewById(R.id.programmi_riascolta_list);
        mAdapter = new RiascoltaAdapter(mContext);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Reset first so a fragment instance whose view is rebuilt does not keep an old response;
        // only the saved bundle or a fresh request fills it.
        mGarsatixOnDemandResponse = null;
        if(savedInstanceState != null) {
            mGarsatixOnDemandResponse = (GarsatixOnDemandResponse) savedInstanceState.getSerializable(RIASCOLTA_KEY);
        }

        if(mGarsatixOnDemandResponse != null) {
            // Passiamo la risposta precedentemente salvata al nostro adapter
            mAdapter.setData(mGarsatixOnDemandResponse);
        } else {
            // Non abbiamo salvato la response, allora facciamo una request al server
            enqueueOnDemandRequest();
        }

        // mi procuro il palinsesto salvato in Application
        mGarsatixPalinsestoResponse = GarsatixApplication.getInstance().getGarsatixPalinsestoResponse();
        // Registering with the application lets onPalinsestoLoaderLoaded fill the schedule later;
        // until then getProgramUrl returns an empty string.
        if(mGarsatixPalinsestoResponse == null) {

            // se il palinsesto non e' ancora disponibile, attendo il loader che lo carichera'
            GarsatixApplication.getInstance().setPalinsestoLoaderListener(this);
        }

        return v;
    }

    /**
     * Linear search of the schedule for the first program whose id equals the on-demand id
     * ignoring case. For example, on-demand id "abc" matches schedule id "ABC" and returns that
     * entry's url. It returns "" when the schedule is null or empty or nothing matches.
     */
    private String getProgramUrl(GarsatixOnDemand program) {
        String url = "";

        if((mGarsatixPalinsestoResponse != null) && (mGarsatixPalinsestoResponse.programsList != null) && (mGarsatixPalinsestoResponse.programsList.size() > 0)) {
            for (GarsatixPalinsestoProgram dpp : mGarsatixPalinsestoResponse.programsList) {
                if (dpp.id.equalsIgnoreCase(program.id)) {
                    url = dpp.url;
                    break;
                }
            }
        }

        return url;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent programDetailIntent = new Intent(mContext, ProgramDetailActivity.class);
        // The clicked position is used directly as an index into
        // mGarsatixOnDemandResponse.programs, the list given to the adapter.
        programDetailIntent.putExtra("garsatix_on_demand", mGarsatixOnDemandResponse.programs.get(position));
        // passo appresso l'url del programma se lo conosco
        programDetailIntent.putExtra("garsatix_program_url", getProgramUrl(mGarsatixOnDemandResponse.programs.get(position)));
        programDetailIntent.putExtra("program_Sender", ProgramDetailActivity.SENDER.RIASCOLTA);
        startActivity(programDetailIntent);
    }

    /**
     * Bus handler for a row's options action: it remembers the anchor view and starts the
     * favourite lookup. The popup appears only when that lookup succeeds; on failure nothing is
     * shown.
     */
    @Subscribe
    public void onOption(final OptionGarsatixOnDemandEvent optionEvent) {
        tappedItemView = optionEvent.view;
        enqueGetFavProgramRequestForDialog(optionEvent.garsatixOnDemand);
    }

    /**
     * Tries to attach to a pending FavProgram request keyed by the fragment's hashCode; if there
     * is none, the listener's onRequestNotFound starts one.
     */
    private void enqueGetFavProgramRequestForDialog(final GarsatixOnDemand garsatixOnDemand) {
        // Assegno il listener per la request da uno spice specifico.
        mUncachedSpiceManager.addListenerIfPending(FavProgram.class, hashCode(), new GetFavProgramRequestListener(garsatixOnDemand));
    }

    /**
     * Carries the tapped program through the lookup so onRequestSuccess can fill the popup fields
     * for it; a null result means the program is not a favourite.
     */
    private class GetFavProgramRequestListener implements PendingRequestListener<FavProgram> {

        private GarsatixOnDemand garsatixOnDemand;

        public GetFavProgramRequestListener(final GarsatixOnDemand garsatixOnDemand) {
            this.garsatixOnDemand = garsatixOnDemand;
        }

        @Override
        public void onRequestNotFound() {
            // The request runs under this listener's hashCode(), not the fragment's key looked up in
            // enqueGetFavProgramRequestForDialog, so a repeated tap starts a second lookup.
            final FavProgramRequest favProgramRequest = new FavProgramRequest(garsatixOnDemand.id);
            mUncachedSpiceManager.execute(favProgramRequest, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new GetFavProgramRequestListener(garsatixOnDemand));
        }

        @Override
        public void onRequestFailure(SpiceException e) {
        }

        @Override
        public void onRequestSuccess(FavProgram favProgram) {
            if(favProgram != null) {
                mFavProgram = favProgram;
                mOptionType = OptionsAdapter.OptionType.SHARE_REMOVE_FROM_FAV;
            } else {
                mOptionType = OptionsAdapter.OptionType.SHARE_ADD_TO_FAV;
            }

            // Assigned only here, so the menu handlers below read the program whose lookup
            // produced this popup.
            mGarsatixOnDemand = garsatixOnDemand;

            // Definisco il popupMenu che ho bisogno di mostrare
            PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Maps the clicked item's id to an OptionItemType; a type with no case below
                    // does nothing.
                    OptionItemType itemType = OptionItemType.itemType(item.getItemId());
                    switch (itemType) {

                        // Email and WhatsApp only share, with no tracking call, unlike the SMS and
                        // Facebook cases.
                        case EMAIL:
                        case WHATSAPP:
                            ShareUtilities.shareOnDemandProgram(mContext, mGarsatixOnDemand, getProgramUrl(mGarsatixOnDemand), itemType);
                            break;

                        case SHARE_SMS:
                            ShareUtilities.shareOnDemandProgram(mContext, mGarsatixOnDemand, getProgramUrl(mGarsatixOnDemand), itemType);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext,
                                    WebTrekkUtils.Section.PROGRAMMI.getValue(),
                                    WebTrekkUtils.SubSection.RIASCOLTI.getValue(),
                                    WebTrekkUtils.Type.PROGRAMMA.getValue(),
                                    mGarsatixOnDemand.id));
                            break;

                        case SHARE_FACEBOOK:
                            ShareUtilities.shareOnDemandProgramOnFacebook(mContext, mGarsatixOnDemand, getProgramUrl(mGarsatixOnDemand));
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext,
                                    WebTrekkUtils.Section.PROGRAMMI.getValue(),
                                    WebTrekkUtils.SubSection.RIASCOLTI.getValue(),
                                    WebTrekkUtils.Type.PROGRAMMA.getValue(),
                                    mGarsatixOnDemand.id));
                            break;

                        case FACEBOOK_MESSENGER:
                            ShareUtilities.shareOnDemandProgramOnFacebookMessenger(mContext, mGarsatixOnDemand, getProgramUrl(mGarsatixOnDemand));
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext,
                                    WebTrekkUtils.Section.PROGRAMMI.getValue(),
                                    WebTrekkUtils.SubSection.RIASCOLTI.getValue(),
                                    WebTrekkUtils.Type.PROGRAMMA.getValue(),
                                    mGarsatixOnDemand.id));
                            break;

                        case COPY_LINK:
                            ShareUtilities.copyLink(mContext, getProgramUrl(mGarsatixOnDemand));
                            break;

                        // Adding stores the favourite in the local ORM store with an empty last
                        // argument, tells the server with preference true, shows a toast, tracks
                        // the save and posts a refresh event on the bus.
                        case ADD_TO_FAV_GENERIC:
                            GarsatixApplication.getInstance().getOrmHelper().addFavProgram(FavProgram.newInstance(mGarsatixOnDemand.id, mGarsatixOnDemand.title, mGarsatixOnDemand.images, ""));
                            enqueSetPreferenceDeviceRequest(mGarsatixOnDemand.id, mGarsatixOnDemand.title, true);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_fav), Toast.LENGTH_SHORT).show();
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSaveFavourite(mContext,
                                    WebTrekkUtils.Section.PROGRAMMI.getValue(),
                                    WebTrekkUtils.SubSection.RIASCOLTI.getValue(),
                                    WebTrekkUtils.Type.PROGRAMMA.getValue(),
                                    mGarsatixOnDemand.id));
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramRefreshEvent.newInstance());
                            break;

                        case REM_FROM_FAV_GENERIC:
                            // Uses the FavProgram from the lookup, not mGarsatixOnDemand, because
                            // removal needs the stored record.
                            GarsatixApplication.getInstance().getOrmHelper().removeFavProgram(mFavProgram);
                            enqueSetPreferenceDeviceRequest(mFavProgram.id, mFavProgram.title, false);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_fav), Toast.LENGTH_SHORT).show();
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramRefreshEvent.newInstance());
                            break;

                        // Schedules the alert, then looks up the next airing for the id; a null
                        // result selects the missing-notification toast instead of the
                        // confirmation.
                        case ADD_TO_PROGRAM_NOTIF:
                            ProgramsAlertUtils.scheduleNotificationForProgramId(mContext.getApplicationContext(), mGarsatixOnDemand.id);
                            ProgrammeNotificationObject pno = ProgramsAlertUtils.programObjectForNextProgramWithId(mContext.getApplicationContext(), mGarsatixOnDemand.id);
                            // Warning if users is trying to schedule a notification for non-scheduled future program
                            Toast.makeText(mContext,
                                    pno != null ? R.string.tst_added_notif : R.string.tst_missing_notif,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            break;

                        case REM_FROM_PROGRAM_NOTIF:
                            // Just cancel notification for program
                            ProgramsAlertUtils.cancelNotificationForProgramId(mContext.getApplicationContext(), mGarsatixOnDemand.id);
                            Toast.makeText(mContext, R.string.tst_removed_notif, Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Returning false reports the click to PopupMenu as not consumed.
                    return false;
                }
            });

            // Ottengo ed aggiungo al menu le opzioni di Garsatix, le opzioni comuni
            ShareUtilities.buildPopUpWithOptionType(mOptionType, popupMenu);

            // Ottengo ed aggiungo al menu le opzioni dipendenti dal programma
            OptionsAdapter.OptionType optionType = (ProgramsAlertUtils.thereIsNotificationSetForProgramId(getActivity(), mGarsatixOnDemand.id)) ? OptionsAdapter.OptionType.REMOVE_PROGRAM_NOTIF : OptionsAdapter.OptionType.ADD_PROGRAM_NOTIF;
            // The notification entry depends on whether an alert already exists for this id:
            // remove when one is set, add otherwise. It is appended after the share and favourite
            // entries.
            ShareUtilities.buildPopUpWithOptionType(optionType, popupMenu);


            // Mostro il menu
            popupMenu.show();
        }
    }

    /**
     * Same attach-or-execute pattern, keyed on the fragment's hashCode, to record the favourite
     * choice on the server; pPreference is true when adding and false when removing.
     */
    private void enqueSetPreferenceDeviceRequest(final String pId, final String pName, final Boolean pPreference) {
        // Assegno il listener per la request da uno spice specifico.
        mUncachedSpiceManager.addListenerIfPending(Response.class, hashCode(), new SetPreferenceDeviceListener(pId, pName, pPreference));
    }

    /**
     * Keeps the request arguments so onRequestNotFound can build the request and pass an identical
     * listener to execute.
     */
    private class SetPreferenceDeviceListener implements PendingRequestListener<Response> {

        String mProgramId;
        String mProgramName;
        Boolean mSetPreference;

        public SetPreferenceDeviceListener(final String pId, final String pName, final Boolean pPreference) {
            mProgramId = pId;
            mProgramName = pName;
            mSetPreference = pPreference;
        }

        @Override
        public void onRequestNotFound() {
            SetPreferenceDeviceRequest preferenceDeviceRequest = new SetPreferenceDeviceRequest(mProgramId, mProgramName, mSetPreference);
            // execute is keyed by this listener's hashCode, and a fresh listener with the same
            // values receives the result, which is ignored on success.
            mUncachedSpiceManager.execute(preferenceDeviceRequest, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new SetPreferenceDeviceListener(mProgramId, mProgramName, mSetPreference));
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // Failures are only logged; the local favourite change made before the request is
            // kept.
            Log.d("ANDRE", "Errore: " + e.getMessage());
        }

        @Override
        public void onRequestSuccess(final Response response) {
        }
    }

    /**
     * Shows the loader before attaching, so both an attached request and a newly executed one end
     * in hideLoading through this listener.
     */
    private void enqueueOnDemandRequest() {
        showLoading();

        // Assegno il mListener per la request da uno spice specifico.
        mUncachedSpiceManager.addListenerIfPending(GarsatixOnDemandResponse.class, hashCode(), new OnDemandRequestListner());
    }

    private class OnDemandRequestListner implements PendingRequestListener<GarsatixOnDemandResponse> {

        @Override
        public void onRequestNotFound() {
            OnDemandRequest onDemandRequest = new OnDemandRequest();
            // Keyed by the fragment's hashCode, the same key used in addListenerIfPending, so a
            // rebuilt view of the same fragment instance reattaches to a running request;
            // ALWAYS_EXPIRED treats any cached result as stale.
            mUncachedSpiceManager.execute(onDemandRequest, RiascoltaFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new OnDemandRequestListner());
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // Nascondo il loader
            hideLoading();
        }

        @Override
        public void onRequestSuccess(final GarsatixOnDemandResponse garsatixOnDemandResponse) {

            // Nascondo il loader
            hideLoading();

            // Assegno la response ad un field privato.
            mGarsatixOnDemandResponse = garsatixOnDemandResponse;
            // Passo i dati all'adapter della lista.
            mAdapter.setData(mGarsatixOnDemandResponse);
        }
    }

    /**
     * Nel caso venga ruotato lo schermo mi tengo da parte le riposte del
     * server. Queste verranno poi usate per inizializzare la lista.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null response is stored as null, so after recreation onCreateView issues a new
        // request.
        outState.putSerializable(RIASCOLTA_KEY, mGarsatixOnDemandResponse);
        outState.putSerializable(PALINSESTO_KEY, mGarsatixPalinsestoResponse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPalinsestoLoaderLoaded(GarsatixPalinsestoResponse garsatixPalinsestoResponse) {
        // Hides the loading indicator when the schedule arrives, even if the on-demand request is
        // still running.
        hideLoading();
        mGarsatixPalinsestoResponse = garsatixPalinsestoResponse;
    }

    @Override
    public void trackFragmentOpened() {
        // Both tracking calls need mContext, so before it is available only the trackOpened flag
        // is set.
        if (mContext != null) {
            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSottoSezione(mContext, WebTrekkUtils.Section.PROGRAMMI.getValue(), WebTrekkUtils.SubSection.RIASCOLTI.getValue()));
            KruxUtils.trackSectionOpenTask(mContext, "http://www.station.example/programmi/radio/", "homepage_sezione");
        } else {
            trackOpened = true;
        }
    }
}
