/*
 * Builds a push-notification settings screen with four switches for programmes, guests, news and
 * events, each seeded from its own stored preference. Flipping a switch passes the new value first
 * to the matching Utilities send call and then to the matching setter, so the two calls for one
 * category always receive the same boolean. The four categories are independent: no switch reads
 * or changes another. Each time the fragment starts, onStart reports a notification-settings
 * opening through WebTrekkUtils.
 */
package it.garsatix.radiodeejay.fragments.impostazioni;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

public class GestioneNotificheFragment extends BaseFragment {

    /**
     * Takes no arguments and sets no Bundle, so each instance is configured only from stored
     * preferences when its view is built.
     */
    public static GestioneNotificheFragment newInstance() {

        GestioneNotificheFragment fragment = new GestioneNotificheFragment();


        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_gestione_notifiche, null);


        //preferenze
        Boolean programmiPreference = Utilities.getPushPreferenceProgrammi(mContext);
        Boolean ospitiPreference = Utilities.getPushPreferenceOspiti(mContext);
        Boolean newsPreference = Utilities.getPushPreferenceNews(mContext);
        Boolean eventiPreference = Utilities.getPushPreferenceEventi(mContext);

        //switch per le impostazioni
        final SwitchCompat switchProgrammi = (SwitchCompat) root.findViewById(R.id.switch_programmi);
        // The checked state is applied before any listener is attached, so restoring the saved
        // value here fires neither the send call nor the preference write.
        if(programmiPreference) {
            switchProgrammi.setChecked(true);
        } else {
            switchProgrammi.setChecked(false);
        }
        switchProgrammi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch already holds isChecked when this runs, so CompoundButton.setChecked
                // sees no change and does not call this listener again.
                switchProgrammi.setChecked(isChecked);
                // The send call runs before the local write, so if it throws, the stored
                // preference keeps its old value while the switch shows the new one.
                Utilities.sendPushNotificationProgrammiParameter(mContext,isChecked);
                Utilities.setPushPreferenceProgrammi(mContext,isChecked);
            }
        });

        final SwitchCompat switchOspiti = (SwitchCompat) root.findViewById(R.id.switch_ospiti);

        // Guests, news and events follow the same steps as programmes, each with its own send and
        // store calls and no state shared between switches.
        if(ospitiPreference) {
            switchOspiti.setChecked(true);
        } else {
            switchOspiti.setChecked(false);
        }
        switchOspiti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchOspiti.setChecked(isChecked);
                Utilities.sendPushNotificationOspitiParameter(mContext,isChecked);
                Utilities.setPushPreferenceOspiti(mContext,isChecked);
            }
        });

        final SwitchCompat switchNews = (SwitchCompat) root.findViewById(R.id.switch_news);

        if(newsPreference) {
            switchNews.setChecked(true);
        } else {
            switchNews.setChecked(false);
        }
        switchNews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchNews.setChecked(isChecked);
                Utilities.sendPushNotificationNewsParameter(mContext,isChecked);
                Utilities.setPushPreferenceNews(mContext,isChecked);
            }
        });

        final SwitchCompat switchEventi = (SwitchCompat) root.findViewById(R.id.switch_eventi);

        if(eventiPreference) {
            switchEventi.setChecked(true);
        } else {
            switchEventi.setChecked(false);
        }
        switchEventi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchEventi.setChecked(isChecked);
                Utilities.sendPushNotificationEventiParameter(mContext,isChecked);
                Utilities.setPushPreferenceEventi(mContext,isChecked);
            }
        });


        return root;

    }

    @Override
    public void onStart(){
        super.onStart();

        // Runs each time the fragment is started, so the opening is reported again on every start,
        // not only the first.
        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getOpenConfigNotification(mContext, WebTrekkUtils.Service.NOTIFICHE.getValue()));

    }



}
