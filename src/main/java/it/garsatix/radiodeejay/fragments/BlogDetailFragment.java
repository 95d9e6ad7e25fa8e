/*
 * Shows one blog post and its comment thread. It fetches a month or single-day RSS feed for a blog
 * and picks the post keyed by the feed's lastKey. A second request turns that post into HTML for
 * the article and the comments, which are loaded into two video-capable WebViews. The two requests
 * are chained through the spice manager with the fragment's hashCode as key: BlogFeedListener
 * stores the feed and starts the parse, and ParseBlogFeedListener stores the parsed post and calls
 * initViews. Both responses, the day string and the Calendar go into the saved state, so onResume
 * can redraw, re-parse or refetch depending on which of them survived.
 */
package it.garsatix.radiodeejay.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.BaseToolbarActivity;
import it.garsatix.radiodeejay.activities.BlogCalendarActivity;
import it.garsatix.radiodeejay.activities.PhotoGalleryActivity;
import it.garsatix.radiodeejay.activities.WebViewDetailActivity;
import it.garsatix.radiodeejay.adapters.AdvAdapter;
import it.garsatix.radiodeejay.components.VideoEnabledWebChromeClient;
import it.garsatix.radiodeejay.components.VideoEnabledWebView;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.garsatix.GarsatixBlog;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixParsedDetailBlogPostResponse;
import it.garsatix.radiodeejay.models.remoteConfig.GoogleMobileAdsItem;
import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigItem;
import it.garsatix.radiodeejay.models.rss.Item;
import it.garsatix.radiodeejay.models.rss.response.BlogRssResponse;
import it.garsatix.radiodeejay.spice.requests.BlogRssRequest;
import it.garsatix.radiodeejay.spice.requests.BlogSendComment;
import it.garsatix.radiodeejay.spice.requests.ParseDetailBlogPostRequest;
import it.garsatix.radiodeejay.utils.DateUtilities;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Build it through newInstance, which sets mCalendar directly on the instance; after the system
 * recreates the fragment, mCalendar comes back only from the state written in onSaveInstanceState.
 */
public class BlogDetailFragment extends BaseFragment {

    /**
     * Bundle key for the feed URL that parseWebUrlToBundle derives from a post URL.
     */
    public static final String KEY_BLOG_FEED = "key_blog_feed";
    /**
     * Used by parseWebUrlToBundle and also as the saved-state key for blogDate.
     */
    public static final String KEY_BLOG_DATE = "key_blog_date";
    public static final String KEY_BLOG = "key_blog";
    /**
     * Extra in the calendar activity's result that holds the key of the chosen post.
     */
    public static final String KEY_HASH_BLOG = "key_hash_blog";
    /**
     * Holds mCalendar in the saved state; in the calendar activity's result the same key carries
     * the BlogRssResponse of the chosen month.
     */
    public static final String KEY_MONTH_BLOG = "key_month_blog";

    /**
     * Day as "Y.M.D", taken from a post URL. When it is non-null the feed request asks for that
     * single day instead of a whole month, and onCreateView starts the feed request straight away.
     */
    private String blogDate;

    private TextView mCalendarTv;
    private VideoEnabledWebView mWebView, mWebViewComments;

    private VideoEnabledWebChromeClient webChromeClient, webChromeClientContent;

    View mNonVideoLayout;
    ViewGroup mVideoLayout;

    /**
     * Year and month, plus the day when blogDate is set, sent in the feed request; Calendar months
     * start at zero, so the request adds one.
     */
    private Calendar mCalendar;
    private GarsatixBlog mBlog;
    /**
     * Key of the post on screen, in the form "yyyy.MM.dd,HH:mm:ss"; it indexes calendarHashMap and
     * is parsed back into a date for the header.
     */
    private String mCurrentKey;

    public static final String BLOGRSSRESPONSE_KEY = "blogrssresponse_key";
    public static final String DEEJAYPARSEDDETAILBLOGPOSTRESPONSE_KEY = "deejayparseddetailblogpostresponse_key";


    /**
     * Both responses go into the saved state, so onResume can tell which step of the
     * fetch-then-parse chain still has to run.
     */
    private BlogRssResponse mBlogRssResponse;
    private GarsatixParsedDetailBlogPostResponse mGarsatixParsedDetailBlogPostResponse;

    /**
     * Each is passed to AdvAdapter.populateAdView, null at first, and replaced by the view it
     * returns.
     */
    private PublisherAdView adViewMasthead, adViewRectangle, adViewFloor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KEY_BLOG is needed because every feed request reads mBlog.blogFeed.
        if (getArguments() != null && getArguments().containsKey(KEY_BLOG))
            mBlog = (GarsatixBlog) getArguments().getSerializable(KEY_BLOG);
        // Recreated by the system: the day and month that newInstance gave come back from the state
        if (savedInstanceState != null) {
            blogDate = savedInstanceState.getString(KEY_BLOG_DATE);
            mCalendar = (Calendar) savedInstanceState.getSerializable(KEY_MONTH_BLOG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_blog_detail, null);
        initLoader(view);

        // A fragment opened from a post URL starts the feed request as soon as its view exists.
        if (blogDate != null)
            enqueBlogFeedRequest();

        mCalendarTv = (TextView) view.findViewById(R.id.calendarDay);

        mWebView = (VideoEnabledWebView) view.findViewById(R.id.web_view);
        // setUpWebViewDefaults ends by installing a plain WebViewClient, so the BlogWebViewClient
        // must be set after it or link handling is lost.
        setUpWebViewDefaults(mWebView);
        mWebView.setWebViewClient(new BlogWebViewClient());

        mWebViewComments = (VideoEnabledWebView) view.findViewById(R.id.web_view_comments);
        setUpWebViewDefaults(mWebViewComments);
        mWebViewComments.setWebViewClient(new BlogWebViewClient());

        // Video IFRAME
        mNonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        mVideoLayout = (ViewGroup) view.findViewById(R.id.videoLayout);
        View loadingView = inflater.inflate(R.layout.view_loading_video, null);

        // Both chrome clients share this callback. Entering fullscreen hides the toolbar, sets the
        // fullscreen and keep-screen-on flags, locks landscape and shows the video layout. Leaving
        // clears those flags and forces portrait rather than restoring the earlier orientation.
        VideoEnabledWebChromeClient.ToggledFullscreenCallback fullscreenCallback = new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean isFullscreen) {
                BaseToolbarActivity parentActivity = (BaseToolbarActivity) getActivity();
                if (isFullscreen) {
                    parentActivity.hideToolbar();
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    getActivity().getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mVideoLayout.setVisibility(View.VISIBLE);
                } else {
                    parentActivity.showToolbar();
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mVideoLayout.setVisibility(View.GONE);
                }

            }
        };

        // Each WebView gets its own chrome client, but both swap the same non-video and video
        // layouts and share one loading view.
        webChromeClient = new VideoEnabledWebChromeClient(mNonVideoLayout, mVideoLayout, loadingView, mWebView);
        webChromeClient.setOnToggledFullscreen(fullscreenCallback);
        mWebView.setWebChromeClient(webChromeClient);


        webChromeClientContent = new VideoEnabledWebChromeClient(mNonVideoLayout, mVideoLayout, loadingView, mWebViewComments);
        webChromeClientContent.setOnToggledFullscreen(fullscreenCallback);
        mWebViewComments.setWebChromeClient(webChromeClientContent);

        // This static switch is process-wide and applies to every WebView in the app, not just
        // these two.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        // The picker receives the current post's date and the loaded feed; its choice comes back
        // in onActivityResult under request code 1983.
        view.findViewById(R.id.calendarContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BlogCalendarActivity.class);
                intent.putExtra("garsatix_date", DateUtilities.convertStringToDate(mCurrentKey, "yyyy.MM.dd,HH:mm:ss"));
                intent.putExtra(KEY_BLOG, mBlogRssResponse);
                startActivityForResult(intent, 1983);
            }
        });


        // Restoring the responses here, before onResume runs, lets onResume skip network work
        // after a rotation.
        mBlogRssResponse = savedInstanceState != null ? (BlogRssResponse) savedInstanceState.getSerializable(BLOGRSSRESPONSE_KEY) : null;
        mGarsatixParsedDetailBlogPostResponse = savedInstanceState != null ? (GarsatixParsedDetailBlogPostResponse) savedInstanceState.getSerializable(DEEJAYPARSEDDETAILBLOGPOSTRESPONSE_KEY) : null;
        // The post shown is the feed's lastKey, which the listeners and onActivityResult keep in step
        if (mBlogRssResponse != null)
            mCurrentKey = mBlogRssResponse.lastKey;

        // Each ad slot is filled only when the remote config provides a Google Mobile Ads unit for
        // it; all three slots use the same section targeting string.
        RemoteConfigItem conf = GarsatixApplication.getInstance().getRemoteConfig();
        if (conf != null) {
            GoogleMobileAdsItem mastheadAds = conf.getAdvertisingUnits().getMasthead().googleMobileAds;
            if (mastheadAds != null) {
                LinearLayout mastheadView = (LinearLayout) view.findViewById(R.id.google_masthead);
                adViewMasthead = AdvAdapter.populateAdView(getContext(), adViewMasthead, mastheadView, mastheadAds, new GarsatixAdvObj("sezione=whatshot_postblog", LayoutType.GOOGLE_MASTHEAD));
            }
            GoogleMobileAdsItem rectangleAds = conf.getAdvertisingUnits().getRectangle().googleMobileAds;
            if (rectangleAds != null) {
                LinearLayout rectangleView = (LinearLayout) view.findViewById(R.id.google_bigrectangle);
                adViewRectangle = AdvAdapter.populateAdView(getContext(), adViewRectangle, rectangleView, rectangleAds, new GarsatixAdvObj("sezione=whatshot_postblog", LayoutType.GOOGLE_BIGRECTANGLE));
            }
            GoogleMobileAdsItem floorAds = conf.getAdvertisingUnits().getFloor().googleMobileAds;
            if (floorAds != null) {
                LinearLayout floorView = (LinearLayout) view.findViewById(R.id.google_floor);
                adViewFloor = AdvAdapter.populateAdView(getContext(), adViewFloor, floorView, floorAds, new GarsatixAdvObj("sezione=whatshot_postblog", LayoutType.GOOGLE_FLOOR));
            }
        }
        return view;
    }

    /**
     * Only a result code of 1 from the calendar counts as a pick. The chosen month's feed replaces
     * the current one, and its lastKey is moved to the chosen post so that a later restore shows
     * the same post. Clearing blogDate makes later feed requests month-based, and clearing the
     * parsed response makes onResume treat the post as not yet parsed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1983 && resultCode == 1) {
            blogDate = null;
            mCurrentKey = data.getStringExtra(KEY_HASH_BLOG);
            mBlogRssResponse = (BlogRssResponse) data.getSerializableExtra(KEY_MONTH_BLOG);
            mBlogRssResponse.lastKey = mCurrentKey;
            mGarsatixParsedDetailBlogPostResponse = null;
            // Only the parse step runs, because the feed for the chosen month is already in hand.
            enqueParseBlogFeedRequest();
        }
    }

    /**
     * addListenerIfPending attaches to a running request keyed by this fragment's hashCode; if
     * none is running it calls onRequestNotFound, which is where the request is actually executed.
     */
    private void enqueBlogFeedRequest() {
        showLoading();
        mUncachedSpiceManager.addListenerIfPending(BlogRssResponse.class, hashCode(), new BlogFeedListener());
    }

    /**
     * Uses the same pattern for the parse step. It needs mBlogRssResponse and mCurrentKey set,
     * because onRequestNotFound reads calendarHashMap with that key.
     */
    private void enqueParseBlogFeedRequest() {
        mUncachedSpiceManager.addListenerIfPending(GarsatixParsedDetailBlogPostResponse.class, hashCode(), new ParseBlogFeedListener());
    }

    /**
     * Runs once both responses are present, called from onResume or from the parse listener's
     * success.
     */
    private void initViews() {
        Date date = DateUtilities.convertStringToDate(mCurrentKey, "yyyy.MM.dd,HH:mm:ss");

        mCalendarTv.setText(DateUtilities.convertDateToString(date, "EEEE dd MMMM yyyy").toUpperCase());

        mWebView.setWebViewClient(new BlogWebViewClient());
        // The asset base URL lets the parsed HTML refer to files bundled in the app's assets.
        mWebView.loadDataWithBaseURL("file:///android_asset", mGarsatixParsedDetailBlogPostResponse.html, "text/html", "utf-8", null);

        mWebViewComments.setWebViewClient(new BlogWebViewClient());
        mWebViewComments.loadDataWithBaseURL("file:///android_asset", mGarsatixParsedDetailBlogPostResponse.htmlCommments, "text/html", "utf-8", null);

        // Tracking reads the post stored under lastKey. Its link must have year, month and day as
        // its first three path segments, or getDateTimeFromWebUrl throws.
        if (mBlogRssResponse != null && mBlogRssResponse.calendarHashMap != null) {

            String articleUrl = mBlogRssResponse.calendarHashMap.get(mBlogRssResponse.lastKey).link;
            DateTime publishedDate = getDateTimeFromWebUrl(articleUrl);

            KruxUtils.trackSectionOpenTask(
                    mContext, articleUrl, "dettaglio_articolo", publishedDate);

        }

    }

    /**
     * Both WebViews get JavaScript, DOM storage and a single-column layout without wide viewport
     * or overview mode.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Don't use a wide viewport or overview mode
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWebView.getSettings().setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }

        // Allow use of Local Storage
        settings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Hide the zoom controls for HONEYCOMB+
            settings.setDisplayZoomControls(false);
        }

        // Enable remote debugging via chrome://inspect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // We set the WebViewClient to ensure links are consumed by the WebView rather
        // than passed to a browser if it can
        webView.setWebViewClient(new WebViewClient());
    }

    /**
     * Picks the step to run from the responses it has. With both present it only redraws; with
     * neither it starts from the feed. A parsed response without a feed starts nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mBlogRssResponse != null && mGarsatixParsedDetailBlogPostResponse != null) {
            initViews();
            return;
        }

        if (mBlogRssResponse == null && mGarsatixParsedDetailBlogPostResponse == null) {
            enqueBlogFeedRequest();
            return;
        }

        // The feed arrived but its post is not parsed yet, e.g. before a rotation
        if (mBlogRssResponse != null) {
            enqueParseBlogFeedRequest();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * blogDate and mCalendar are saved too, because onCreate restores them from here and not from
     * the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(BLOGRSSRESPONSE_KEY, mBlogRssResponse);
        outState.putSerializable(DEEJAYPARSEDDETAILBLOGPOSTRESPONSE_KEY, mGarsatixParsedDetailBlogPostResponse);
        outState.putString(KEY_BLOG_DATE, blogDate);
        outState.putSerializable(KEY_MONTH_BLOG, mCalendar);

        super.onSaveInstanceState(outState);
    }

    private class BlogFeedListener implements PendingRequestListener<BlogRssResponse> {

        /**
         * Only hides the loading indicator; nothing is retried and the WebViews stay empty.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {
            // With blogDate set, the day is added to the request; for example, a mCalendar month
            // of 5 is sent as "6". Without blogDate, the whole month of mCalendar is requested.
            BlogRssRequest request = null;
            if (blogDate != null) {
                request = new BlogRssRequest(mBlog.blogFeed, String.valueOf(mCalendar.get(Calendar.YEAR)), String.valueOf(mCalendar.get(Calendar.MONTH) + 1), String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH)));
            } else
                request = new BlogRssRequest(mBlog.blogFeed, String.valueOf(mCalendar.get(Calendar.YEAR)), String.valueOf(mCalendar.get(Calendar.MONTH) + 1));
            // ALWAYS_EXPIRED forces a fresh download, and the fragment's hashCode is the key that
            // enqueBlogFeedRequest looks up.
            mUncachedSpiceManager.execute(request, BlogDetailFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new BlogFeedListener());
        }

        @Override
        public void onRequestSuccess(BlogRssResponse blogRssResponse) {
            // The new feed's lastKey becomes the post to show; the loading indicator stays visible
            // until the parse step ends.
            mBlogRssResponse = blogRssResponse;
            mCurrentKey = blogRssResponse.lastKey;
            enqueParseBlogFeedRequest();
        }
    }

    private class ParseBlogFeedListener implements PendingRequestListener<GarsatixParsedDetailBlogPostResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {
            // The post item is looked up by mCurrentKey in the loaded feed's calendarHashMap.
            ParseDetailBlogPostRequest request = new ParseDetailBlogPostRequest(mBlogRssResponse.calendarHashMap.get(mCurrentKey));
            mUncachedSpiceManager.execute(request, BlogDetailFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new ParseBlogFeedListener());
        }

        @Override
        public void onRequestSuccess(GarsatixParsedDetailBlogPostResponse garsatixParsedDetailBlogPostResponse) {
            hideLoading();
            mGarsatixParsedDetailBlogPostResponse = garsatixParsedDetailBlogPostResponse;
            initViews();
        }
    }

    /**
     * Turns a "Y.M.D" string into a Calendar that keeps the current time of day. For example, a
     * month part of "06" becomes Calendar month 5 because Calendar months start at zero.
     * Non-numeric parts, or fewer than three parts, throw.
     */
    private Calendar stringYearMonthDayToCalendar(String date) {
        Calendar cal = Calendar.getInstance();
        String stringDate = date.replace(".", "/");
        if (stringDate.contains(",")) {
            stringDate = stringDate.substring(0, stringDate.indexOf(",") - 1);
        }
        String[] splitValues = stringDate.split("/");
        cal.set(Integer.parseInt(splitValues[0]), Integer.parseInt(splitValues[1]) - 1, Integer.parseInt(splitValues[2]));
        return cal;
    }

    /**
     * Sets mCalendar to now, so the default feed request is for the current month.
     */
    public static BlogDetailFragment newInstance(GarsatixBlog blog) {
        BlogDetailFragment fragment = new BlogDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BLOG, blog);
        fragment.setArguments(args);
        fragment.mCalendar = Calendar.getInstance();
        return fragment;
    }

    /**
     * Opens the day of a given post URL; blogDate and mCalendar are set on the instance and
     * survive recreation only through onSaveInstanceState.
     */
    public static BlogDetailFragment newInstance(GarsatixBlog blog, String webUrl) {
        BlogDetailFragment fragment = newInstance(blog);
        fragment.blogDate = getDateFromWebUrl(webUrl);
        fragment.mCalendar = fragment.stringYearMonthDayToCalendar(fragment.blogDate);
        return fragment;
    }

    /**
     * Builds a Bundle holding the feed URL and the date, both derived from the same post URL.
     */
    private static Bundle parseWebUrlToBundle(String webUrl) {
        Bundle b = new Bundle();
        b.putString(KEY_BLOG_FEED, getFeedUrlFromWebUrl(webUrl));
        b.putString(KEY_BLOG_DATE, getDateFromWebUrl(webUrl));
        return b;
    }

    public static String getDateFromWebUrl(String webUrl) {
        String scheme = webUrl.replace("://", "*");
        String[] slashes = scheme.split("/");
        return slashes[1] + "." + slashes[2] + "." + slashes[3];
    }

    /**
     * Uses the same split and parses it with Joda's "yyyy.MM.dd" into midnight of that day in the
     * default zone; non-numeric segments make parseDateTime throw IllegalArgumentException.
     */
    public static DateTime getDateTimeFromWebUrl(String webUrl) {
        String scheme = webUrl.replace("://", "*");
        String[] slashes = scheme.split("/");
        String year = slashes[1];
        String month = slashes[2];
        String day = slashes[3];
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy.MM.dd");
        return formatter.parseDateTime(year + "." + month + "." + day);
    }

    public static String getFeedUrlFromWebUrl(String webUrl) {
        String scheme = webUrl.replace("://", "*");
        String[] slashes = scheme.split("/");
        return slashes[0].replace("*", "://") + "/feed/";
    }

    /**
     * Every branch returns true, so the WebView itself never navigates. The HTML uses custom
     * schemes as commands, and all other URLs are handed to activities.
     */
    public class BlogWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

            if (url.startsWith("photogallery:")) {
                // For example, "photogallery:#PHOTOGALLERY_7" looks up key "7" in the parsed
                // post's gallery map.
                String key = url.replace("photogallery:#PHOTOGALLERY_", "");
                Intent intent = new Intent(mContext, PhotoGalleryActivity.class);
                intent.putExtra("gallery_key", (Serializable) mGarsatixParsedDetailBlogPostResponse.photogalleriesMap.get(key));
                startActivity(intent);
                return true;
            }

            // aprire dettaglio articolo
            if (url.startsWith("article:")) {
                // Replaces content_frame with the article fragment and adds it to the back stack,
                // so Back returns to this post.
                PostDetailFragment detailFragment = PostDetailFragment.newInstance(url.replace("article:", ""), false, false);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, detailFragment).addToBackStack(null).commit();
                return true;

            }

            // inviare comment
            if (url.startsWith("sendcomment:")) {
                // The comment form's fields arrive as query parameters; the email is checked
                // locally before anything is sent.
                Uri u = Uri.parse(url);
                if (isEmailValid(u.getQueryParameter("email"))) {
                    // The form is cleared and the success toast is shown before the request runs,
                    // and with a null listener the outcome is never reported. The comment is
                    // posted against the feed's url.
                    view.loadUrl("javascript:clearCommentForm()");
                    Toast.makeText(mContext, R.string.blog_comment_sent, Toast.LENGTH_LONG).show();
                    BlogSendComment blogSendComment = new BlogSendComment(mBlogRssResponse.url, u);
                    mUncachedSpiceManager.execute(blogSendComment, hashCode(), DurationInMillis.ALWAYS_EXPIRED, null);
                } else {
                    Toast.makeText(mContext, R.string.blog_comment_email_fail, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // Redirect
            if (url.contains("#ovolab_external_link")) {
                // Links tagged as external go to whatever app handles ACTION_VIEW; every other
                // URL, tagged internal or not, opens in WebViewDetailActivity.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                view.getContext().startActivity(intent);
            } else if (url.contains("#ovolab_internal_link")) {

                Intent intent = new Intent(view.getContext(), WebViewDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("webview_url", url);
                intent.putExtras(bundle);
                view.getContext().startActivity(intent);
            } else {
                Intent intent = new Intent(view.getContext(), WebViewDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("webview_url", url);
                intent.putExtras(bundle);
                view.getContext().startActivity(intent);
            }

            return true;
        }
    }


    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }


    /**
     * Returns the loaded feed, which is null until the first feed request succeeds or the state is
     * restored.
     */
    public BlogRssResponse getBlogRssResponse() {
        return mBlogRssResponse;
    }

    /**
     * Returns the chrome client of the article WebView only, not that of the comments view.
     */
    public VideoEnabledWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public VideoEnabledWebView getWebView() {
        return mWebView;
    }

}
