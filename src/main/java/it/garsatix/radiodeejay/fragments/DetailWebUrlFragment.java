/*
 * Displays one web page, from a URL passed through newInstance, in a JavaScript-enabled WebView
 * that keeps navigation inside itself. It also offers a back step that the host can call.
 */
package it.garsatix.radiodeejay.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.garsatix.radiodeejay.R;

public class DetailWebUrlFragment extends BaseFragment {

    private static final String ARG_Url = "url";

    private String mUrl;
    private WebView mWebView;

    public static DetailWebUrlFragment newInstance(String url) {
        DetailWebUrlFragment fragment = new DetailWebUrlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_Url, url);
        fragment.setArguments(args);
        return fragment;
    }

    public DetailWebUrlFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_Url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_web, null);
        mWebView = (WebView) rootView.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // A plain WebViewClient makes followed links load in this view, which gives
        // goBackIfPossible a history to walk.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(mUrl);

        return rootView;
    }

    /**
     * Returns true when it used up the Back press by going back in the WebView's history; false
     * means the caller handles Back itself. It must run after onCreateView, where mWebView is set.
     */
    public boolean goBackIfPossible() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

}
