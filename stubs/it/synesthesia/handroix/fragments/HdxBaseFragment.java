/*
 * Stand-in for it.synesthesia.handroix.fragments.HdxBaseFragment (the private "handroix" library),
 * which no registry serves: the app only extends it.
 */
package it.synesthesia.handroix.fragments;

import android.support.v4.app.Fragment;

/**
 * Base fragment of the library, a support Fragment.
 */
public class HdxBaseFragment extends Fragment {
}
