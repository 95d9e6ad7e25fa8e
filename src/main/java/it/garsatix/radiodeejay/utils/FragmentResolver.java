/*
 * Maps a home-screen section, stored as an enum constant's name under the "fragment_id" extra, to
 * the fragment that shows it and that section's title. writeToBundle and writeToIntent store the
 * name, and readFromBundle turns it back with valueOf, falling back to ON_AIR when there is no
 * bundle or no key. resolveForSection reads the section this way, creates its fragment and gives
 * it a copy of the extras with the resolved title added under "title".
 */
package it.garsatix.radiodeejay.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.impostazioni.ImpostazioniFragment;
import it.garsatix.radiodeejay.fragments.preferiti.PreferitiFragment;
import it.garsatix.radiodeejay.fragments.programmi.ProgrammiFragment;
import it.garsatix.radiodeejay.fragments.radio.RadioFragment;
import it.garsatix.radiodeejay.fragments.whatshot.WhatsHotFragment;

/**
 * The sections of the home screen: which fragment shows each, under the extra "fragment_id".
 */
public class FragmentResolver {

    public static final String FRAGMENT_ID = "fragment_id";

    public enum Type {
        ON_AIR,
        PROGRAMMI,
        PREFERITI,
        WHATS_HOT,
        IMPOSTAZIONI;

        /**
         * ON_AIR when the bundle names no section
         */
        public static Type readFromBundle(Bundle bundle) {
            if (bundle == null || bundle.getString(FRAGMENT_ID) == null) {
                return ON_AIR;
            }
            // valueOf throws IllegalArgumentException for a string that names no constant, so only
            // names written by writeToBundle or writeToIntent read back safely; for example
            // "PREFERITI" gives PREFERITI.
            return valueOf(bundle.getString(FRAGMENT_ID));
        }

        public static void writeToBundle(Bundle bundle, Type type) {
            // A null type stores a null string, which readFromBundle then reads as ON_AIR.
            bundle.putString(FRAGMENT_ID, type == null ? null : type.name());
        }

        public static void writeToIntent(Intent intent, Type type) {
            // Unlike writeToBundle, this path calls name() directly, so a null type throws
            // NullPointerException here.
            intent.putExtra(FRAGMENT_ID, type.name());
        }
    }

    /**
     * The section's fragment, with a copy of the extras and the section's title as arguments
     */
    public static Fragment resolveForSection(Context context, Bundle extras) {
        Fragment fragment;
        int title;
        switch (Type.readFromBundle(extras)) {
            case PROGRAMMI:
                fragment = ProgrammiFragment.newInstance();
                title = R.string.title_programmi;
                break;
            case PREFERITI:
                fragment = PreferitiFragment.newInstance();
                title = R.string.title_preferiti;
                break;
            case WHATS_HOT:
                fragment = WhatsHotFragment.newInstance();
                title = R.string.title_wh;
                break;
            case IMPOSTAZIONI:
                fragment = ImpostazioniFragment.newInstance();
                title = R.string.title_impostazioni;
                break;
            // Reached by ON_AIR, which is also what a missing section resolves to, so the live
            // radio fragment is the fallback.
            default:
                fragment = RadioFragment.newInstance();
                title = R.string.title_onair;
                break;
        }
        // Copies the extras so that adding "title" leaves the caller's bundle unchanged; the
        // fragment still receives "fragment_id" and any other extras.
        Bundle arguments = new Bundle(extras);
        arguments.putString("title", context.getString(title));
        fragment.setArguments(arguments);
        return fragment;
    }
}
