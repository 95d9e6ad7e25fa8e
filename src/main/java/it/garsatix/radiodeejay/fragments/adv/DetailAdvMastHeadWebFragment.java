/*
 * Shows an HTML masthead ad in a WebView whose height follows the screen width. The HTML comes
 * through the argument Bundle, is read in onCreate and is loaded once the WebView is set up in
 * onCreateView, and an empty string hides the container. The WebViewClient shows the container
 * only after a load that finished without an error, then runs a script that marks links aimed at
 * another target. Every tapped link is sent out of the WebView: marked links go to ACTION_VIEW,
 * and others go to WebViewDetailActivity.
 */
package it.garsatix.radiodeejay.fragments.adv;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.WebViewDetailActivity;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.synesthesia.handroix.utils.HdxUiUtility;

import org.jetbrains.annotations.Nullable;

public class DetailAdvMastHeadWebFragment extends BaseFragment {

    /**
     * Bundle key shared by newInstance and onCreate; both must use this same value.
     */
    private static final String ARG_ADV_HTML = "DetailAdvMastHeadWebFragment.advMastHead";
    private WebView mWebView;
    private String mAdvHtml;

    /**
     * Must run after mWebView is assigned. For null or empty input it hides the WebView's parent,
     * so the masthead takes no space.
     */
    private void loadAdv(@Nullable String advMasthead) {
        if (TextUtils.isEmpty(advMasthead)) {
            ((View) mWebView.getParent()).setVisibility(View.GONE);
            return;
        }

        // The argument is raw HTML passed to loadDataWithBaseURL, not a URL.
        mWebView.loadDataWithBaseURL(null, advMasthead, "text/html", "UTF-8", null);
    }

    /**
     * The HTML is kept in the arguments so it survives the fragment being recreated.
     */
    public static DetailAdvMastHeadWebFragment newInstance(String advMastHead) {
        DetailAdvMastHeadWebFragment fragment = new DetailAdvMastHeadWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADV_HTML, advMastHead);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mAdvHtml stays null and the masthead is hidden by loadAdv.
        if (getArguments() != null) {
            mAdvHtml = getArguments().getString(ARG_ADV_HTML);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adv_masthead, null);
        mWebView = (WebView) view.findViewById(R.id.web_view);
        LinearLayout webViewParent = (LinearLayout) mWebView.getParent();
        // To calculate the height of the Masthead
        double ratio = (double) HdxUiUtility.getScreenWidth(mContext) / mContext.getResources().getDimensionPixelSize(R.dimen.adv_width);
        int height = (int) (ratio * (double) mContext.getResources().getDimensionPixelSize(R.dimen.adv_masthead_height));
        // Changed in place before the view's first layout, so the new height applies without a
        // further layout request.
        webViewParent.getLayoutParams().height = height;

        // Needed by the ad HTML and by the link script injected after loading.
        mWebView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType is only available from API 11, hence the version check.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            // One flag per client. After any error it stays true, so no later load can show the
            // container again.
            Boolean loadingError = false;
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // onPageFinished is also called for a failed load, and the flag keeps such a load
                // hidden.
                if (!loadingError) {
                    ((View) view.getParent()).setVisibility(View.VISIBLE);
                    // The script walks every anchor. Each one with an href and a target other than
                    // _self gets the marker added to its href and loses its target, so a tap stays
                    // inside this WebView and reaches shouldOverrideUrlLoading. The script returns
                    // the number of changed links.
                    String jsFixCrossDomain =
                            "javascript:" +
                                    "(function Ovolab_PostprocessLinks()\n" +
                                    "{\n" +
                                    "\tvar\t\tpostprocessedLinkCount = 0;\n" +
                                    "\tvar\t\tallLinks = document.getElementsByTagName('a');\n" +
                                    "\n" +
                                    "\tif(allLinks)\n" +
                                    "\t{\n" +
                                    "\t\tvar linkCount = allLinks.length;\n" +
                                    "\t\tvar linkIndex;\n" +
                                    "\n" +
                                    "\t\tfor(linkIndex = 0; linkIndex < linkCount; ++linkIndex)\n" +
                                    "\t\t{\n" +
                                    "\t\t\tvar\tlink = allLinks[linkIndex];\n" +
                                    "\t\t\tvar href = link.getAttribute('href');\n" +
                                    "\t\t\tvar target = link.getAttribute('target');\n" +
                                    "\n" +
                                    "\t\t\tif(href && target && (target != '_self'))\n" +
                                    "\t\t\t{\n" +
                                    "\t\t\t\tlink.setAttribute('href', href + '#ovolab_external_link');\n" +
                                    "\t\t\t\tlink.removeAttribute('target');\n" +
                                    "\t\t\t\t++postprocessedLinkCount;\n" +
                                    "\t\t\t}\n" +
                                    "\t\t}\n" +
                                    "\t}\n" +
                                    "\n" +
                                    "\treturn postprocessedLinkCount;\n" +
                                    "})()";

                    // Runs in the page as a javascript: URL, only after a load that finished
                    // without an error.
                    view.loadUrl(jsFixCrossDomain);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingError = true;
                ((View) view.getParent()).setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // All navigation is handled here and true is returned, so the ad page never
                // changes. URLs carrying the marker go to the system viewer with the marker left
                // in. All others open in the in-app activity under the extra key webview_url.
                if (url.contains("#ovolab_external_link"))
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                else {
                    Intent intent = new Intent(view.getContext(), WebViewDetailActivity.class);
                    Bundle b = new Bundle();
                    b.putString("webview_url", url);
                    intent.putExtras(b);
                    view.getContext().startActivity(intent);
                }

                return true;
            }
        });

        // Called after the client is installed, so the first load's callbacks reach it.
        loadAdv(mAdvHtml);

        return view;
    }
}
