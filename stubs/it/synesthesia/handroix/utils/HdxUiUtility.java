/*
 * Stand-in for it.synesthesia.handroix.utils.HdxUiUtility (the private "handroix" library), which
 * no registry serves: only the member the app calls.
 */
package it.synesthesia.handroix.utils;

import android.content.Context;

/**
 * Screen helpers.
 */
public class HdxUiUtility {

    /**
     * Width of the screen in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
