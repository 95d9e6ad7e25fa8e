/*
 * Builds the main settings screen: an autoplay switch, a push-notification switch, and links that
 * open the alarm and personal-data screens. The settings container is created invisible and
 * becomes visible only when loadContentFragment runs, while onCreateView registers the
 * interstitial frame and queues an interstitial request. Turning push on while notifications are
 * off at system level shows a dialog that can send the user to the app's system settings.
 * Analytics actions are tracked on every start and when the personal-data screen is opened.
 */
package it.garsatix.radiodeejay.fragments.impostazioni;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.DatiPersonaliActivity;
import it.garsatix.radiodeejay.activities.GestioneSvegliaActivity;
import it.garsatix.radiodeejay.fragments.BaseInterstitialFragment;
import it.garsatix.radiodeejay.utils.PushEnableReminder;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

public class ImpostazioniFragment extends BaseInterstitialFragment {

    /**
     * Holds the settings rows; hidden when the view is built and shown by loadContentFragment, so
     * it must be assigned before that method runs.
     */
    LinearLayout mSettingsContainer;

    public static ImpostazioniFragment newInstance() {

        ImpostazioniFragment fragment = new ImpostazioniFragment();


        return fragment;
    }

    @Override
    protected void loadContentFragment() {
        // Reveals the settings that onCreateView left invisible; it dereferences
        // mSettingsContainer, which is set only in onCreateView.
        mSettingsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_impostazioni, null);


        // Set to true on every view creation, before the interstitial frame is registered and the
        // request is queued.
        mIsInterstitialAlreadyShown = true;

        //preferenze
        Boolean autoplayPreference = Utilities.getPreferenceAutoplay(mContext);

        //switch per le impostazioni
        final SwitchCompat switchAutoplay = (SwitchCompat) root.findViewById(R.id.switch_autoplay);
        // Initial state is applied before the listener is attached, so restoring the saved value
        // writes nothing back.
        if(autoplayPreference) {
            switchAutoplay.setChecked(true);
        } else {
            switchAutoplay.setChecked(false);
        }
        switchAutoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch already holds isChecked, so this call changes nothing and does not
                // re-enter the listener.
                switchAutoplay.setChecked(isChecked);
                Utilities.setPreferenceAutoplay(mContext,isChecked);
            }
        });

        // handling click
        root.findViewById(R.id.tv_sveglia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(v.getContext(), GestioneSvegliaActivity.class);
                v.getContext().startActivity(intent);

            }
        });

        //preferenze
        Boolean PushPreference = Utilities.getPreferencePushNotification(mContext);
        final SwitchCompat switchPush = (SwitchCompat) root.findViewById(R.id.switch_notifiche);
        if(PushPreference) {
            switchPush.setChecked(true);
        } else {
            switchPush.setChecked(false);
        }
        switchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchPush.setChecked(isChecked);
                // The preference is written before the system check, so it stays on even if the
                // user dismisses the dialog that follows.
                Utilities.setPreferencePushNotification(mContext,isChecked);

                // If push has been succesfully enabled
                // and push are not enabled at system level
                // propose (reminder) user to enable them.
                if( isChecked && !PushEnableReminder.checkIfPushAreSystemEnabled(getContext()) ) {

                    // Prepare dialog
                    AlertDialog.Builder dialogBuilder;

                    // On Lollipop and newer the builder uses R.style.UpdateDialogStyle; older
                    // versions get the default dialog theme.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dialogBuilder = new AlertDialog.Builder(mContext,R.style.UpdateDialogStyle);
                    } else {
                        dialogBuilder = new AlertDialog.Builder(mContext);
                    }

                    dialogBuilder.setTitle(R.string.attiva_notifiche_title)
                            .setMessage(R.string.attiva_notifiche_long_message)
                            .setIcon(R.drawable.ic_launcher)
                            .setPositiveButton(R.string.attiva_notifiche_goto_sys, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // go to settings
                                    Utilities.goToAppSettings(getContext());

                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                }
                            });

                    // Create and show dialog
                    AlertDialog alertDialog = dialogBuilder.create();
                    // The dialog appears each time push is switched on while system notifications
                    // remain disabled; turning the switch off never shows it.
                    alertDialog.show();
                }

            }
        });


        //add dati personali
        View datiPerTv = root.findViewById(R.id.tv_dati_personali);

        datiPerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DatiPersonaliActivity.class);
                v.getContext().startActivity(intent);

                // The action is tracked after the activity is started, on every tap.
                WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getOpenConfigPersonalData(mContext, WebTrekkUtils.Service.ACCOUNT.getValue()));
            }
        });

        // Looked up after all click handlers are wired; until loadContentFragment runs, the
        // container stays invisible but still takes up its layout space.
        mSettingsContainer = (LinearLayout) root.findViewById(R.id.settingsContainer);
        mSettingsContainer.setVisibility(View.INVISIBLE);



        // Handle the interstitial
        // Set interstitial fragment container
        setInterstitialFrameLayout((FrameLayout) root.findViewById(R.id.interstitialFrameLayout));

        // Send interstitial request enque message
        enqueAdvInterstitialRequest();

        // Hide the lisnr event box
        root.findViewById(R.id.lisnr_event_box).setVisibility(View.GONE);


        return root;

    }

    @Override
    public void onStart(){
        super.onStart();

        // Records a settings-screen opening each time the fragment starts.
        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getOpenConfig(mContext));


    }



}
