/*
 * Builds the alarm settings screen: vibration and repeat switches, an activate/deactivate button,
 * a ringtone row and a time row, all seeded from stored preferences. The attivaPref field is
 * shared by the handlers: the repeat switch and the time picker call GarsatixAlarmManager.addAlarm
 * only while it is true, and the activate button flips it and adds or removes the alarm. The time
 * travels as an HH:MM string between the preference, timeTv and the mHours/mMinutes pair that
 * seeds the picker. The ringtone is picked in SelezionaTonoSvegliaActivity, and onResume rereads
 * it so the label reflects a choice made there.
 */
package it.garsatix.radiodeejay.fragments.impostazioni;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.SelezionaTonoSvegliaActivity;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.sveglia.GarsatixAlarmManager;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

public class GestioneSvegliaFragment extends BaseFragment {

    /**
     * Kept as a field because onResume writes to it; onCreateView assigns it first, since a
     * fragment's view is created before it resumes.
     */
    private TextView tonoTv;
    private String tonoPref;
    /**
     * Hour and minute of the alarm, first parsed from the stored time and then replaced by each
     * picker result; they seed the picker the next time it opens.
     */
    private int mHours;
    private int mMinutes;
    /**
     * Cached active flag read once in onCreateView; the activate button is the only code that
     * changes it, and it writes the stored value to match.
     */
    private Boolean attivaPref;
    public static GestioneSvegliaFragment newInstance() {

        GestioneSvegliaFragment fragment = new GestioneSvegliaFragment();


        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_gestione_sveglia, null);

        //preferenze
        Boolean vibrazionePref = Utilities.getSvegliaPreferenceVibrazione(mContext);
        Boolean ripetizionePref = Utilities.getSvegliaPreferenceRipetizione(mContext);
        attivaPref = Utilities.getSvegliaPreferenceActive(mContext);
        String timePref = Utilities.getSvegliaPreferenceTime(mContext);

        final TextView timeTv = (TextView) root.findViewById(R.id.time_tv);
        timeTv.setText(timePref);
        // The stored time is read as hours and minutes joined by a colon: "07:30" splits into "07"
        // and "30", giving mHours 7 and mMinutes 30.
        String[] splt= timePref.split(":");
        mHours = Integer.valueOf(splt[0]);
        mMinutes = Integer.valueOf(splt[1]);
        tonoTv = (TextView) root.findViewById(R.id.tv_tono_selected);


        //switch per le impostazioni
        final SwitchCompat switchVibrazione = (SwitchCompat) root.findViewById(R.id.switch_vibrazione);
        if(vibrazionePref) {
            switchVibrazione.setChecked(true);
        } else {
            switchVibrazione.setChecked(false);
        }
        switchVibrazione.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchVibrazione.setChecked(isChecked);
                // Vibration only updates the preference; unlike repeat and time, it does not
                // re-add the alarm.
                Utilities.setSvegliaPreferenceVibrazione(mContext,isChecked);
            }
        });


        final SwitchCompat switchRipetizione = (SwitchCompat) root.findViewById(R.id.switch_ripetizione);
        if(ripetizionePref) {
            switchRipetizione.setChecked(true);
        } else {
            switchRipetizione.setChecked(false);
        }
        switchRipetizione.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchRipetizione.setChecked(isChecked);
                Utilities.setSvegliaPreferenceRipetizione(mContext,isChecked);
                // An active alarm is added again after the repeat setting changes; an inactive
                // alarm is left alone and nothing is scheduled.
                if(attivaPref){
                    GarsatixAlarmManager.addAlarm(mContext);
                }
            }
        });



        //activate;
        final TextView attivaTv = (TextView) root.findViewById(R.id.activate_tv);
        String msg;
        // The label names the action the button will take, so an active alarm shows the deactivate
        // text and an inactive one shows the activate text.
        if(attivaPref){
            msg = mContext.getString(R.string.impostazioni_disattiva_sveglia);
        } else {
            msg = mContext.getString(R.string.impostazioni_attiva_sveglia);
        }
        attivaTv.setText(msg);

        root.findViewById(R.id.activate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the cached flag, swaps the label to the opposite action and adds
                // or removes the alarm to match.
                if(attivaPref){
                    attivaTv.setText(mContext.getString(R.string.impostazioni_attiva_sveglia));
                    attivaPref = false;
                    GarsatixAlarmManager.removeAlarm(mContext);
                } else {
                    attivaTv.setText(mContext.getString(R.string.impostazioni_disattiva_sveglia));
                    attivaPref = true;
                    GarsatixAlarmManager.addAlarm(mContext);
                }

                // The preference is stored after add/removeAlarm runs; neither call reads the
                // stored active value.
                Utilities.setSvegliaPreferenceActive(mContext,attivaPref);
            }
        });

        //tono
        root.findViewById(R.id.tono_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,SelezionaTonoSvegliaActivity.class);
                startActivity(intent);

            }
        });


        //time
        root.findViewById(R.id.time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current mHours and mMinutes and hands the chosen values
                // back through onTimeSet.
                RadialTimePickerDialog timePickerDialog =  RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialTimePickerDialog radialTimePickerDialog, int hours, int minutes) {
                        mHours = hours;
                        mMinutes = minutes;
                        // Each part is zero-padded to two digits, so 7 hours and 5 minutes become
                        // "07:05", the same colon format that onCreateView splits when reading the
                        // preference.
                        timeTv.setText(String.format("%02d", mHours) + ":" +String.format("%02d",mMinutes));
                        Utilities.setSvegliaPreferenceTime(mContext,timeTv.getText().toString());
                        if(attivaPref){
                            GarsatixAlarmManager.addAlarm(mContext);
                        }
                    }
                },mHours,mMinutes,true);

                timePickerDialog.show(getChildFragmentManager(),"radialTimepicker");

            }
        });



        return root;

    }

    @Override
    public void onResume(){
        super.onResume();
        //preferenze
        tonoPref = Utilities.getSvegliaPreferenceTono(mContext);

        tonoTv.setText(tonoPref);
    }

    @Override
    public void onStart(){
        super.onStart();

        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getOpenConfigAlarm(mContext, WebTrekkUtils.Service.SVEGLIA.getValue()));

    }


}
