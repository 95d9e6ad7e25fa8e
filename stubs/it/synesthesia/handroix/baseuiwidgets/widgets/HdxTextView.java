/*
 * Stand-in for it.synesthesia.handroix.baseuiwidgets.widgets.HdxTextView (the private "handroix"
 * library), which no registry serves: the app's menu layout instantiates it and casts to it.
 */
package it.synesthesia.handroix.baseuiwidgets.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A plain TextView usable from XML.
 */
public class HdxTextView extends TextView {

    public HdxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
