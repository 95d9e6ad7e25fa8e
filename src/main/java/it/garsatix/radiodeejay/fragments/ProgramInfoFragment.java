/*
 * Shows a program's info text: newInstance stores an HTML string in the arguments and onCreateView
 * renders it as styled text.
 */
package it.garsatix.radiodeejay.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;

public class ProgramInfoFragment extends BaseFragment {
    public static final String KEY_INFO = "key_info";

    public static ProgramInfoFragment newInstance(String info) {
        ProgramInfoFragment fragment = new ProgramInfoFragment();
        Bundle args = new Bundle();
        args.putString(KEY_INFO, info);
        fragment.setArguments(args);
        return fragment;
    }

    public ProgramInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments must be present, so create it through newInstance; a missing info key renders
        // an empty text, and Html.fromHtml turns the markup into formatted text.
        View view = inflater.inflate(R.layout.fragment_program_info, null);
        ((TextView) view.findViewById(R.id.programma_info)).setText(Html.fromHtml(getArguments().getString(KEY_INFO, "")));
        return view;
    }
}
