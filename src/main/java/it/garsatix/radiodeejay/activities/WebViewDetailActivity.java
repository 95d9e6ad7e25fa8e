package it.garsatix.radiodeejay.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.DetailWebUrlFragment;

/**
 * Opens the page passed in KEY_URL (links of posts, blogs, lyrics and adverts, the privacy page)
 * inside a DetailWebUrlFragment.
 */
public class WebViewDetailActivity extends BaseNoDrawerActivity {

    public static final String KEY_URL = "webview_url";

    /**
     * Replaces the content with a DetailWebUrlFragment on the URL of the current intent.
     */
    private void loadWebContent() {
        // No title string exists for a web page, so the toolbar title stays empty.
        setDefaultToolbarTitle("");

        // A missing extra gives a null URL, passed on as it is.
        DetailWebUrlFragment fragment = DetailWebUrlFragment.newInstance(getIntent().getStringExtra(KEY_URL));
        // A new intent replaces the fragment, so the earlier page and its history are lost.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the activity only when there is none.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only a DetailWebUrlFragment can consume back; any other content closes the activity.
        if (fragment instanceof DetailWebUrlFragment && ((DetailWebUrlFragment) fragment).goBackIfPossible()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Content is loaded only in onNewIntent, which the base class invokes during onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Must come before loadWebContent, which reads getIntent.
        setIntent(intent);

        loadWebContent();
    }
}
