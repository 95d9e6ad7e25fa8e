/*
 * Shows the user's favourite programs in a list, loaded through an uncached RoboSpice manager with
 * the fragment's hashCode as the request key. Each load first tries to join a pending request with
 * that key and only runs a new one when none is found; success fills the adapter or shows the
 * no-data view. Bus events from list rows open a popup of share, remove and notification actions
 * for the chosen program, which is held in a field until an item is picked. Removing a favourite
 * deletes it locally, reloads the list and sends a preference request to the server.
 */
package it.garsatix.radiodeejay.fragments.preferiti;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import it.garsatix.radiodeejay.activities.ProgramDetailActivity;
import it.garsatix.radiodeejay.adapters.FavProgramAdapter;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixFavProgramEvent;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixFavProgramRefreshEvent;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.FavProgramsResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.spice.requests.FavProgramsRequest;
import it.garsatix.radiodeejay.spice.requests.SetPreferenceDeviceRequest;
import it.garsatix.radiodeejay.utils.ProgramsAlertUtils;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Section;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.SubSection;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Type;

import java.util.ArrayList;

import retrofit.client.Response;

public class PreferitiProgrammiFragment extends BaseFragment implements OnItemClickListener {

    /**
     * Latest load result; onItemClick indexes its program list by row position, which lines up
     * with the rows because onRequestSuccess gives the adapter this same list.
     */
    private FavProgramsResponse mFavProgramsResponse;
    private FavProgramAdapter mFavProgramAdapter;
    private RelativeLayout mNoDataFoundView;
    /**
     * Row view from the latest option event, used as the popup's anchor.
     */
    View tappedItemView;

    /**
     * Program from the latest option event; the menu listener reads this field when an item is
     * picked, so a newer event changes the target of an open menu.
     */
    private FavProgram mFavProgram;
    /**
     * Section and subsection values sent with the WebTrekk share and section-opening events.
     */
    private Section wtSection = Section.PREFERITI;
    private SubSection wtSubSection = SubSection.PROGRAMMI;

    /**
     * Joins a pending preference request with the same key if there is one; otherwise RoboSpice
     * calls the listener's onRequestNotFound, which runs the request with these values.
     */
    private void enqueSetPreferenceDeviceRequest(String programId, String programName, Boolean setPreference) {

        mUncachedSpiceManager.addListenerIfPending(Response.class, hashCode(), new SetPreferenceDeviceListener(programId, programName, setPreference));
    }

    /**
     * The spinner shown here is hidden only by the listener's success or failure callback. Both
     * onCreateView and onResume call this, so a load still running is joined instead of started
     * twice.
     */
    private void enqueueFavProgramsRequest() {

        showLoading();
        mUncachedSpiceManager.addListenerIfPending(FavProgramsResponse.class, hashCode(), new FavProgramsRequestListner());
    }

    public static PreferitiProgrammiFragment newInstance() {

        PreferitiProgrammiFragment fragment = new PreferitiProgrammiFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the root's layout_ attributes from the XML are not applied.
        View v = inflater.inflate(R.layout.fragment_programmi_preferiti, null);

        initLoader(v);

        mNoDataFoundView = (RelativeLayout) v.findViewById(R.id.no_data_found);

        ListView listView = (ListView) v.findViewById(R.id.programmi_preferiti_list);
        listView.setOnItemClickListener(this);
        mFavProgramAdapter = new FavProgramAdapter(mContext);
        listView.setAdapter(mFavProgramAdapter);

        enqueueFavProgramsRequest();
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(mContext, ProgramDetailActivity.class);
        // The program is passed to the detail screen as an extra under the "fav_program" key, and
        // the sender tells that screen it was opened from favourites.
        i.putExtra("fav_program", mFavProgramsResponse.favouritePrograms.get(position));
        i.putExtra("program_Sender", ProgramDetailActivity.SENDER.PREFERITI);
        startActivity(i);
    }

    @Subscribe
    public void onOption(OptionGarsatixFavProgramEvent event) {
        mFavProgram = event.favProgram;

        tappedItemView = event.view;
        PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Maps the menu item id back to the option type that chose the action.
                OptionItemType type = OptionItemType.itemType(item.getItemId());
                switch (type) {
                    case REM_FROM_FAV_GENERIC: {
                        // The local removal comes before the reload, and the server is told with a
                        // preference of FALSE carrying the program's id and title.
                        GarsatixApplication.getInstance().getOrmHelper().removeFavProgram(mFavProgram);
                        enqueueFavProgramsRequest();
                        enqueSetPreferenceDeviceRequest(mFavProgram.id, mFavProgram.title, Boolean.FALSE);
                        Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_fav), Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case SHARE_FACEBOOK:
                        ShareUtilities.shareFavProgramOnFacebook(mContext, mFavProgram);
                        // Facebook, Messenger and SMS shares are tracked; email, WhatsApp and link
                        // copies are not.
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, wtSection.getValue(), wtSubSection.getValue(), Type.PROGRAMMA.getValue(), mFavProgram.id));
                        break;
                    case FACEBOOK_MESSENGER:
                        ShareUtilities.shareFavProgramOnFacebookMessenger(mContext, mFavProgram);
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, wtSection.getValue(), wtSubSection.getValue(), Type.PROGRAMMA.getValue(), mFavProgram.id));
                        break;
                    case SHARE_SMS:
                        ShareUtilities.shareFavProgram(mContext, mFavProgram, type);
                        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, wtSection.getValue(), wtSubSection.getValue(), Type.PROGRAMMA.getValue(), mFavProgram.id));
                        break;
                    case ADD_TO_PROGRAM_NOTIF: {
                        ProgramsAlertUtils.scheduleNotificationForProgramId(mContext.getApplicationContext(), mFavProgram.id);
                        Toast.makeText(mContext, R.string.tst_added_notif, Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case REM_FROM_PROGRAM_NOTIF: {
                        ProgramsAlertUtils.cancelNotificationForProgramId(mContext.getApplicationContext(), mFavProgram.id);
                        Toast.makeText(mContext, R.string.tst_removed_notif, Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case COPY_LINK:
                        ShareUtilities.copyLink(mContext, mFavProgram.url);
                        break;
                    case EMAIL:
                    case WHATSAPP:
                        ShareUtilities.shareFavProgram(mContext, mFavProgram, type);
                        break;
                    default:

                        break;

                }
                // Returns false for every option.
                return false;
            }
        });
        // The menu holds the share and remove options, then exactly one notification option. For
        // example, if an alert is already scheduled for this program id, it offers removal instead
        // of adding.
        ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_REMOVE_FROM_FAV, popupMenu);
        OptionsAdapter.OptionType notifType = OptionsAdapter.OptionType.ADD_PROGRAM_NOTIF;
        if (ProgramsAlertUtils.thereIsNotificationSetForProgramId(getActivity(), mFavProgram.id)) {
            notifType = OptionsAdapter.OptionType.REMOVE_PROGRAM_NOTIF;
        }
        ShareUtilities.buildPopUpWithOptionType(notifType, popupMenu);

        popupMenu.show();
    }

    /**
     * Another part of the app can ask for a reload by posting this event.
     */
    @Subscribe
    public void onRefreshList(OptionGarsatixFavProgramRefreshEvent event) {
        enqueueFavProgramsRequest();
    }

    @Override
    public void onResume() {
        super.onResume();

        enqueueFavProgramsRequest();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Handles the favourites load; the same class both joins a pending request and runs a new one
     * when none is pending.
     */
    private class FavProgramsRequestListner implements PendingRequestListener<FavProgramsResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Failure only hides the spinner, so the last list and the no-data view stay as they
            // were.
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {

            // Reached when no request with this key is pending, so a new network request is
            // started with a fresh listener.
            FavProgramsRequest request = new FavProgramsRequest();
            // An always-expired cache duration means each result comes from the
            // network and not from a stored copy.
            mUncachedSpiceManager.execute(request, PreferitiProgrammiFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new FavProgramsRequestListner());
        }

        @Override
        public void onRequestSuccess(FavProgramsResponse favProgramsResponse) {
            // The response is stored even when it is null or empty, and onItemClick reads it. An
            // empty result also empties the adapter, so a removed program does not stay listed.
            hideLoading();
            // The response is stored even when it is null or empty, and onItemClick reads it. An
            // empty result empties the adapter too, so no removed program stays listed.
            mFavProgramsResponse = favProgramsResponse;

            if (favProgramsResponse != null) {
                if (favProgramsResponse.favouritePrograms != null && favProgramsResponse.favouritePrograms.size() > 0) {
                    mNoDataFoundView.setVisibility(View.GONE);

                    mFavProgramAdapter.setData(favProgramsResponse.favouritePrograms);
                } else {
                    mNoDataFoundView.setVisibility(View.VISIBLE);
                    mFavProgramAdapter.setData(new ArrayList<FavProgram>());
                }
            } else {
                // A null response shows the no-data view but leaves the adapter's old rows in
                // place.
                mNoDataFoundView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void trackFragmentOpened() {
        // Tracking needs a context; without one the call only sets trackOpened.
        if (mContext != null) {
            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSottoSezione(mContext, wtSection.getValue(), wtSubSection.getValue()));
            KruxUtils.trackSectionOpenTask(mContext, "preferiti_programmi", "homepage_sezione");
        } else {
            trackOpened = true;
        }
    }

    /**
     * Carries a program's id, name and preference value so that a new request can be built from
     * them when none is pending.
     */
    private class SetPreferenceDeviceListener implements PendingRequestListener<Response> {
        String mProgramId;
        String mProgramName;
        Boolean mSetPreference;


        public SetPreferenceDeviceListener(String programId, String programName, Boolean setPreference) {
            mProgramId = programId;
            mProgramName = programName;
            mSetPreference = setPreference;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Failure is only logged; the local removal made before the request is kept.
            Log.d("DEVTAG", "Errore: " + spiceException.getMessage());
        }

        @Override
        public void onRequestNotFound() {

            SetPreferenceDeviceRequest request = new SetPreferenceDeviceRequest(mProgramId, mProgramName, mSetPreference);
            // Runs the request with the stored values and a new listener carrying the same values.
            mUncachedSpiceManager.execute(request, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new SetPreferenceDeviceListener(mProgramId, mProgramName, mSetPreference));
        }

        @Override
        public void onRequestSuccess(Response response) {

        }
    }
}
