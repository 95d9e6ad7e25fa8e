/*
 * Inflates the drawer menu and wires five labels to one navigation routine that differs only in
 * the FragmentResolver.Type placed in the intent: ON_AIR, PROGRAMMI, PREFERITI, WHATS_HOT or
 * IMPOSTAZIONI. Each click first closes the drawer of the hosting activity, which is cast to
 * BaseDrawerActivity. It then starts FirstLevelActivity with the chosen type, and finishes the
 * host if that host is a BaseNoDrawerActivity. Because the five listeners are copies, any change
 * to the flow has to be repeated in each of them.
 */
package it.garsatix.radiodeejay.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.BaseDrawerActivity;
import it.garsatix.radiodeejay.activities.BaseNoDrawerActivity;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.utils.FragmentResolver;
import it.synesthesia.handroix.baseuiwidgets.widgets.HdxTextView;

/**
 * Drawer menu
 */
public class MenuFragment extends BaseFragment {

    public static MenuFragment newInstance() {

        MenuFragment fragment = new MenuFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout parameters of the XML root are not applied
        // to it.
        View v = inflater.inflate(R.layout.fragment_menu, null);
        HdxTextView onAir = (HdxTextView) v.findViewById(R.id.tv_menu_on_air);
        // The cast in the click handler requires the host to be a BaseDrawerActivity; any other
        // host throws ClassCastException on the first click.
        onAir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseDrawerActivity) getActivity()).closeDrawer();
                // The intent is built from the clicked view's context rather than the fragment's.
                Intent intent = new Intent(view.getContext(), FirstLevelActivity.class);
                FragmentResolver.Type.writeToIntent(intent, FragmentResolver.Type.ON_AIR);
                // SINGLE_TOP lets an existing FirstLevelActivity at the top receive the new type
                // instead of stacking another instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                view.getContext().startActivity(intent);
                // A no-drawer host is closed after the navigation starts, so Back skips it.
                if (getActivity() instanceof BaseNoDrawerActivity) {
                    getActivity().finish();
                }
            }
        });

        // Same flow as the on-air label, carrying PROGRAMMI.
        HdxTextView programmi = (HdxTextView) v.findViewById(R.id.tv_menu_programmi);
        programmi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseDrawerActivity) getActivity()).closeDrawer();
                Intent intent = new Intent(view.getContext(), FirstLevelActivity.class);
                FragmentResolver.Type.writeToIntent(intent, FragmentResolver.Type.PROGRAMMI);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                view.getContext().startActivity(intent);
                if (getActivity() instanceof BaseNoDrawerActivity) {
                    getActivity().finish();
                }
            }
        });

        // Same flow, carrying PREFERITI.
        HdxTextView mine = (HdxTextView) v.findViewById(R.id.tv_menu_preferiti);
        mine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseDrawerActivity) getActivity()).closeDrawer();
                Intent intent = new Intent(view.getContext(), FirstLevelActivity.class);
                FragmentResolver.Type.writeToIntent(intent, FragmentResolver.Type.PREFERITI);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                view.getContext().startActivity(intent);
                if (getActivity() instanceof BaseNoDrawerActivity) {
                    getActivity().finish();
                }
            }
        });

        // Same flow, carrying WHATS_HOT.
        HdxTextView whatsHot = (HdxTextView) v.findViewById(R.id.tv_menu_wh);
        whatsHot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseDrawerActivity) getActivity()).closeDrawer();
                Intent intent = new Intent(view.getContext(), FirstLevelActivity.class);
                FragmentResolver.Type.writeToIntent(intent, FragmentResolver.Type.WHATS_HOT);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                view.getContext().startActivity(intent);
                if (getActivity() instanceof BaseNoDrawerActivity) {
                    getActivity().finish();
                }
            }
        });

        // Same flow, carrying IMPOSTAZIONI.
        HdxTextView impostazioni = (HdxTextView) v.findViewById(R.id.tv_menu_impostazioni);
        impostazioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseDrawerActivity) getActivity()).closeDrawer();
                Intent intent = new Intent(view.getContext(), FirstLevelActivity.class);
                FragmentResolver.Type.writeToIntent(intent, FragmentResolver.Type.IMPOSTAZIONI);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                view.getContext().startActivity(intent);
                if (getActivity() instanceof BaseNoDrawerActivity) {
                    getActivity().finish();
                }
            }
        });

        return v;
    }
}
