package it.garsatix.radiodeejay.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of the editorial screens whose HTML5 videos go full screen through a
 * VideoEnabledWebChromeClient set on it.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    /**
     * Layout inflation from XML calls this two-argument constructor.
     */
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
