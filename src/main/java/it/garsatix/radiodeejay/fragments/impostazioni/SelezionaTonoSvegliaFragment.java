/*
 * Shows two alarm-tone choices, streaming and morse, with a check mark on the stored one; tapping
 * either stores that choice and finishes the hosting activity. The preference holds the text of
 * the chosen string resource itself, and the initial check compares against that text.
 */
package it.garsatix.radiodeejay.fragments.impostazioni;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.utils.Utilities;

public class SelezionaTonoSvegliaFragment extends BaseFragment {

    public static SelezionaTonoSvegliaFragment newInstance() {

        SelezionaTonoSvegliaFragment fragment = new SelezionaTonoSvegliaFragment();


        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_seleziona_tono_sveglia, null);


        String tonoPref = Utilities.getSvegliaPreferenceTono(mContext);
        final ImageView checkStreaming = (ImageView) root.findViewById(R.id.check_streaming);
        final ImageView checkMorse = (ImageView) root.findViewById(R.id.check_morse);

        // Only an exact match with the streaming text selects streaming; any other stored value,
        // including one that matches neither option, shows morse as selected.
        if(tonoPref.equals(mContext.getString(R.string.tono_sveglia_streaming))){
            checkMorse.setVisibility(View.GONE);
            checkStreaming.setVisibility(View.VISIBLE);
        } else {
            checkMorse.setVisibility(View.VISIBLE);
            checkStreaming.setVisibility(View.GONE);
        }

        root.findViewById(R.id.streaming_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check marks are swapped before the write and finish, so exactly one of the two
                // is visible at any time.
                checkMorse.setVisibility(View.GONE);
                checkStreaming.setVisibility(View.VISIBLE);
                Utilities.setSvegliaPreferenceTono(mContext, mContext.getString(R.string.tono_sveglia_streaming));
                // Finishes the hosting activity right after the write, so the choice is stored
                // before the screen closes.
                getActivity().finish();

            }
        });


        root.findViewById(R.id.morse_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMorse.setVisibility(View.VISIBLE);
                checkStreaming.setVisibility(View.GONE);
                Utilities.setSvegliaPreferenceTono(mContext, mContext.getString(R.string.tono_sveglia_morse));
                getActivity().finish();
            }
        });


        return root;

    }




}
