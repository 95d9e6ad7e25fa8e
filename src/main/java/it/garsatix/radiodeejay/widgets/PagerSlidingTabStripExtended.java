package it.garsatix.radiodeejay.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Tab strip of the Programmi and Preferiti sections; the library strip, usable from the layouts.
 */
public class PagerSlidingTabStripExtended extends PagerSlidingTabStrip {

    public PagerSlidingTabStripExtended(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this (Context, AttributeSet) constructor. Without it the strip cannot
     * be declared in XML.
     */
    public PagerSlidingTabStripExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerSlidingTabStripExtended(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
