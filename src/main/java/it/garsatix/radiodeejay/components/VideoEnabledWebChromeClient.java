package it.garsatix.radiodeejay.components;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client that shows the full-screen view of an HTML5 video in the given video view,
 * hiding the rest of the screen, and gives the screen back when the video leaves full screen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Told each time the video enters (true) or leaves (false) full screen.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View activityNonVideoView;
    private ViewGroup activityVideoView;
    private View loadingView;

    private boolean isVideoFullscreen;
    private View videoView;
    private CustomViewCallback videoViewCallback;

    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * @param activityNonVideoView the normal content, hidden while a video is full screen
     * @param activityVideoView    the empty view the full-screen video is added to
     * @param loadingView          shown by the WebView while a video loads
     * @param webView              the web view this client is set on
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        // The web view is not kept.
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while a video is already full screen is refused, as the WebView
        // expects.
        if (isVideoFullscreen) {
            callback.onCustomViewHidden();
            return;
        }
        isVideoFullscreen = true;
        videoView = view;
        videoViewCallback = callback;

        // INVISIBLE rather than GONE keeps the content's layout size while it is hidden.
        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored.
        onShowCustomView(view, callback);
    }

    /**
     * Called by the WebView when the page leaves full screen, and by onBackPressed.
     */
    @Override
    public void onHideCustomView() {
        // Repeated calls do nothing. This includes the WebView's own call after onBackPressed has
        // already left full screen.
        if (!isVideoFullscreen) {
            return;
        }
        isVideoFullscreen = false;

        activityVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.removeView(videoView);
        activityNonVideoView.setVisibility(View.VISIBLE);
        // References are dropped so the ended video view is not held.
        videoView = null;
        videoViewCallback = null;

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /**
     * Leaves full screen, telling the page too. Returns false, doing nothing, when no video is
     * full screen.
     */
    public boolean onBackPressed() {
        if (!isVideoFullscreen) {
            return false;
        }
        // Taken before onHideCustomView clears it, then told afterwards so the page leaves full
        // screen too. The WebView's resulting onHideCustomView returns at once.
        CustomViewCallback callback = videoViewCallback;
        videoViewCallback = null;
        onHideCustomView();
        callback.onCustomViewHidden();
        return true;
    }
}
