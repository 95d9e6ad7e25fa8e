/*
 * Shows one post in a web view. The detail HTML is fetched through the uncached spice manager,
 * patched with film-only sponsor markup and loaded against the asset base URL. A related-news list
 * follows, and for film posts announcement snippets are injected into the same HTML. onCreate
 * reads the post id or serialized post from the arguments; onCreateView builds the web view, its
 * link routing, the fullscreen video client and the ad slots; onResume renders a restored response
 * or attaches to the detail request. All three requests are keyed by this fragment's hashCode and
 * share one pattern: attach a listener to a pending request, or, when none is found, execute a
 * fresh always-expired one.
 */
package it.garsatix.radiodeejay.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.BaseToolbarActivity;
import it.garsatix.radiodeejay.activities.PhotoGalleryActivity;
import it.garsatix.radiodeejay.activities.PostDetailActivity;
import it.garsatix.radiodeejay.activities.WebViewDetailActivity;
import it.garsatix.radiodeejay.adapters.AdvAdapter;
import it.garsatix.radiodeejay.adapters.NewsAdapter;
import it.garsatix.radiodeejay.components.VideoEnabledWebChromeClient;
import it.garsatix.radiodeejay.components.VideoEnabledWebView;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAnnouncement;
import it.garsatix.radiodeejay.models.garsatix.GarsatixNews;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPost;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixAnnouncementsListResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixDetailPostResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixNewsResponse;
import it.garsatix.radiodeejay.models.remoteConfig.GoogleMobileAdsItem;
import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigItem;
import it.garsatix.radiodeejay.spice.requests.AnnouncementsRequest;
import it.garsatix.radiodeejay.spice.requests.DetailPostRequest;
import it.garsatix.radiodeejay.spice.requests.RelatedRequest;
import it.garsatix.radiodeejay.spice.requests.RelatedRequest.RelatedRequestTaxonomy;
import it.garsatix.radiodeejay.utils.ListLayoutManager;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Section;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.SubSection;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Fragment that shows a post detail
 *
 */
public class PostDetailFragment extends BaseFragment {
    /**
     * Argument keys: the two factories set either KEY_POST_ID or KEY_POST, never both, plus the
     * two flags; the id, list and film keys are also reused as intent extras when a related item
     * is opened.
     */
    public static final String KEY_POST_ID = "key_post_id";
    public static final String KEY_POST_IS_LIST = "key_post_is_list";
    public static final String KEY_POST_IS_FILM = "key_post_is_film";
    public static final String KEY_POST = "key_post";

    /**
     * Key that onCreateView looks up in the saved-state bundle to reuse an already loaded detail
     * response.
     */
    public static final String DEEJAYDETAILPOSTRESPONSE_KEY = "DEEJAYDETAILPOSTRESPONSE_KEY";

    /**
     * Set only by the id factory; when it is null the related and announcement requests fall back
     * to mPost.id, so one of the two must be present.
     */
    private String mPostId;
    private boolean mPostIsList;
    private boolean mPostIsFilm;
    private GarsatixPost mPost;

    /**
     * Filled by the announcement and related listeners; the related click handler indexes mRelated
     * by list position, so the list and the adapter must stay in step.
     */
    public List<GarsatixAnnouncement> mAnnouncement;
    public List<GarsatixNews> mRelated;

    /**
     * Null until the detail request succeeds or a saved copy is restored; its html field is
     * rewritten in place by the film header and announcement steps before each load into the web
     * view.
     */
    private GarsatixDetailPostResponse mGarsatixDetailPostResponse;

    private VideoEnabledWebView mWebView;
    private VideoEnabledWebChromeClient webChromeClient;

    /**
     * Page and video containers handed to the chrome client for fullscreen switching;
     * mRelatedLayout is shown only when related news arrive.
     */
    View mNonVideoLayout;
    ViewGroup mVideoLayout;
    View mRelatedLayout;

    private NewsAdapter mAdapter;

    /**
     * Each ad view starts null and is passed into AdvAdapter.populateAdView, whose return value is
     * stored back in the same field.
     */
    private PublisherAdView adViewMasthead;
    private PublisherAdView adViewRectangle;
    private PublisherAdView adViewFloor;


    /**
     * Listener for the detail request; onRequestNotFound starts the request itself, so the same
     * listener type serves both an already pending request and a freshly executed one.
     */
    private class PostDetailDetailListener implements PendingRequestListener<GarsatixDetailPostResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Only the loader is hidden; no related or announcement request is queued and nothing
            // is rendered.
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {

            // No request with this key was pending, so a new one is built from whichever of id or
            // post was supplied; ALWAYS_EXPIRED keeps it from serving cached data.
            DetailPostRequest request = new DetailPostRequest(getActivity(), mPostId, mPostIsList, mPost, mPostIsFilm);
            mUncachedSpiceManager.execute(request, PostDetailFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new PostDetailDetailListener());
        }

        @Override
        public void onRequestSuccess(final GarsatixDetailPostResponse result) {
            hideLoading();

            // The related and announcement requests are queued only after the detail has loaded,
            // never on failure.
            enqueRelatedRequest();

            // get announcements for film section only
            if (mPostIsFilm) {
                enqueAnnouncementsRequest();
            }

            // set result
            if (getActivity() instanceof PostDetailActivity) {
                ((PostDetailActivity) getActivity()).setPostContent(result.post);
            }
            // Stored before the film header patch below, which edits this object's html in place.
            mGarsatixDetailPostResponse = result;


            // update html with sponsor header
            if (mPostIsFilm) {
                RemoteConfigItem remoteConfigItem = GarsatixApplication.getInstance().getRemoteConfig();
                String headerImageUrl = remoteConfigItem.getSponsoredSection().getHeaderImageUrl();

                String finalHtml = "";
                // With an empty or null header URL, finalHtml stays "" and the marker comment is
                // simply removed from the page; otherwise the header template is read and filled
                // in.
                if (!TextUtils.isEmpty(headerImageUrl)) {
                    finalHtml = DetailPostRequest.readHtml("articleDetailHeaderGooglePlay.html");
                }
                // Masks off the alpha byte of the ARGB colour, e.g. 0xFF303F9F becomes 0x303F9F,
                // giving "#303f9f" for the template's background placeholder.
                String color = "#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark) & 0x00ffffff);

                finalHtml = finalHtml.replace("#headerLink#", headerImageUrl).
                        replace("#headerBackgroundColor#", color);
                // The filled header replaces the marker comment in the detail HTML; initViews
                // right after loads the patched page.
                mGarsatixDetailPostResponse.html = mGarsatixDetailPostResponse.html.replace("<!--#header_film_googleplay-->", finalHtml);
            }

            initViews();
        }

    }

    /**
     * Called from onCreateView with mWebView, so the webView argument and the mWebView field used
     * below are the same view; the plain WebViewClient set at the end is replaced there by the
     * link-routing client.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Don't use wide viewport or overview mode
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);

        // Lay out the content in a single column
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWebView.getSettings().setAllowContentAccess(true);

        // Keep JS code loaded from file URLs confined to its own origin
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        }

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
     * Factory for when the post object is already at hand; it is serialized into the arguments and
     * its id becomes the fallback id for the follow-up requests.
     */
    public static PostDetailFragment newInstance(GarsatixPost garsatixPost, boolean postIsList, boolean postIsFilm) {
        PostDetailFragment fragment = new PostDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_POST, garsatixPost);
        args.putBoolean(KEY_POST_IS_LIST, postIsList);
        args.putBoolean(KEY_POST_IS_FILM, postIsFilm);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory used when only an id is known, as for article: links opened from the web view.
     */
    public static PostDetailFragment newInstance(String postId, boolean postIsList, boolean postIsFilm) {
        PostDetailFragment fragment = new PostDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_POST_ID, postId);
        args.putBoolean(KEY_POST_IS_LIST, postIsList);
        args.putBoolean(KEY_POST_IS_FILM, postIsFilm);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor so the framework can re-create the fragment; all state comes from
     * the arguments.
     */
    public PostDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default: id and post null, both flags false.
        if (getArguments() != null) {
            mPostId = getArguments().getString(KEY_POST_ID);
            mPostIsList = getArguments().getBoolean(KEY_POST_IS_LIST, false);
            mPostIsFilm = getArguments().getBoolean(KEY_POST_IS_FILM, false);
            mPost = (GarsatixPost) getArguments().getSerializable(KEY_POST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_* attributes are not applied here.
        View view = inflater.inflate(R.layout.fragment_post_detail, null);

        initLoader(view);

        mWebView = (VideoEnabledWebView) view.findViewById(R.id.web_view);

        setUpWebViewDefaults(mWebView);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("photogallery:")) {

                    // For example "photogallery:#PHOTOGALLERY_3" leaves the key "3", which is
                    // looked up in the response's photogalleriesMap and passed to the gallery
                    // activity; an unknown key passes null.
                    String galleryKey = url.replace("photogallery:#PHOTOGALLERY_" , "");

                    Intent intent = new Intent(mContext, PhotoGalleryActivity.class);
                    intent.putExtra("gallery_key", (Serializable) mGarsatixDetailPostResponse.photogalleriesMap.get(galleryKey) );
                    startActivity(intent);

                } else if (url.startsWith("article:")) {
                    // For example "article:123" becomes "123"; the fragment in content_frame is
                    // replaced by a new detail fragment for that id and added to the back stack,
                    // so Back returns to this post.
                    url = url.replace("article:" ,"");
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, PostDetailFragment.newInstance(url, false, false)).addToBackStack(null).commit();
                    return true;
                } else if (url.contains("#ovolab_external_link")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;

                } else if (url.contains("#ovolab_internal_link")) {
                    Intent webViewIntent = new Intent(view.getContext(), WebViewDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("webview_url",  url );
                    webViewIntent.putExtras(bundle);
                    view.getContext().startActivity(webViewIntent);
                    return true;
                } else if (!url.startsWith("file://")) {
                    Intent webViewIntent = new Intent(view.getContext(), WebViewDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("webview_url",  url );
                    webViewIntent.putExtras(bundle);
                    view.getContext().startActivity(webViewIntent);
                    return true;

                }
                return true;
            }
        });

        mNonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        mVideoLayout = (ViewGroup) view.findViewById(R.id.videoLayout);
        mRelatedLayout = view.findViewById(R.id.relatedLayout);
        View loadingView = inflater.inflate(R.layout.view_loading_video, null);

        // The chrome client receives the page layout, video container, loading view and web view,
        // and calls the callback registered below whenever fullscreen is toggled.
        webChromeClient = new VideoEnabledWebChromeClient(mNonVideoLayout, mVideoLayout, loadingView, mWebView);

        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Show or hide toolbar and system UI depending on the full-screen state

                BaseToolbarActivity activity = (BaseToolbarActivity) getActivity();

                // Entering fullscreen hides the toolbar, adds the fullscreen and keep-screen-on
                // window flags, dims the system bars, locks landscape and shows the video
                // container; the else branch undoes each step.
                if (fullscreen) {
                    activity.hideToolbar();
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    getActivity().getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                    // Full Screen
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mVideoLayout.setVisibility(View.VISIBLE);

                } else {
                    activity.showToolbar();
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    // Exit Full Screen
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // Leaving fullscreen locks portrait instead of restoring any earlier
                    // orientation.
                    mVideoLayout.setVisibility(View.GONE);
                }
            }
        });
        mWebView.setWebChromeClient(webChromeClient);

        // Enable remote debugging via chrome://inspect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Without remote config no ad slot is set up; each slot is also skipped when its
        // googleMobileAds entry is null.
        RemoteConfigItem remoteConfigItem = GarsatixApplication.getInstance().getRemoteConfig();

        // setup ads masthead
        if (remoteConfigItem != null) {
            GoogleMobileAdsItem googleMobileAds =
                    remoteConfigItem.getAdvertisingUnits().getMasthead().googleMobileAds;
            if (googleMobileAds != null) {
                LinearLayout bannerContainer = (LinearLayout) view.findViewById(R.id.google_masthead);
                // Film posts tag their ads with the special section, all other posts with the
                // article section.
                adViewMasthead = AdvAdapter.populateAdView(getContext(), adViewMasthead,
                        bannerContainer, googleMobileAds,
                        new GarsatixAdvObj(mPostIsFilm ? "sezione=speciale" : "sezione=whatshot_articolo",
                                LayoutType.GOOGLE_MASTHEAD));
            }

            // setup ads rectangle
            googleMobileAds =
                    remoteConfigItem.getAdvertisingUnits().getRectangle().googleMobileAds;
            if (googleMobileAds != null) {
                LinearLayout bannerContainer = (LinearLayout) view.findViewById(R.id.google_bigrectangle);

                adViewRectangle = AdvAdapter.populateAdView(getContext(), adViewRectangle,
                        bannerContainer, googleMobileAds,
                        new GarsatixAdvObj(mPostIsFilm ? "sezione=speciale" : "sezione=whatshot_articolo",
                                LayoutType.GOOGLE_BIGRECTANGLE));
            }

            // The floor slot exists only for non-film posts, so its ternary always yields the
            // article section.
            if (!mPostIsFilm) {
                // setup ads floor
                googleMobileAds =
                        remoteConfigItem.getAdvertisingUnits().getFloor().googleMobileAds;
                if (googleMobileAds != null) {
                    LinearLayout bannerContainer = (LinearLayout) view.findViewById(R.id.google_floor);
                    adViewFloor = AdvAdapter.populateAdView(getContext(), adViewFloor,
                            bannerContainer, googleMobileAds,
                            new GarsatixAdvObj(mPostIsFilm ? "sezione=speciale" : "sezione=whatshot_articolo",
                                    LayoutType.GOOGLE_FLOOR));
                }
            }
        }

        // detect restored data
        mGarsatixDetailPostResponse = savedInstanceState != null ? (GarsatixDetailPostResponse) savedInstanceState.getSerializable(DEEJAYDETAILPOSTRESPONSE_KEY) : null;
        return view;
    }

    /**
     * Null until the detail response is loaded or restored.
     */
    public GarsatixDetailPostResponse getGarsatixDetailPostResponse() {
        return mGarsatixDetailPostResponse;
    }

    /**
     * Null before onCreateView has run.
     */
    public VideoEnabledWebView getWebView() {
        return mWebView;
    }

    /**
     * Null before onCreateView has run.
     */
    public VideoEnabledWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }


    /**
     * Stops any page load still in progress when the fragment leaves the foreground; the web view
     * itself is kept.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }

    /**
     * A response restored in onCreateView from the saved state, or kept from an earlier load, is
     * rendered directly; only when none exists is the detail request attached or started.
     */
    @Override
    public void onResume() {
        super.onResume();

        // create request
        if (mGarsatixDetailPostResponse != null) {
            initViews();
        } else {
            enquePostDetailRequest();
        }
    }

    /**
     * Shows the loader, then attaches to a pending detail request under this fragment's key; if
     * none is pending, onRequestNotFound executes one, and success or failure hides the loader.
     */
    private void enquePostDetailRequest() {
        showLoading();
        mUncachedSpiceManager.addListenerIfPending(GarsatixDetailPostResponse.class, hashCode(),
                new PostDetailDetailListener());
    }


    private void initViews() {
        mWebView.loadDataWithBaseURL("file:///android_asset", mGarsatixDetailPostResponse.html, "text/html", "utf-8", null);

        // track pageView start
        String postUrl = mGarsatixDetailPostResponse.post.getLinkUrl();
        DateTime dateTime = mGarsatixDetailPostResponse.post.getDate();

        // Tracks the opening of the detail page with the post link and date; this runs on every
        // render, including re-renders from onResume.
        KruxUtils.trackSectionOpenTask(mContext, postUrl, "dettaglio_articolo", dateTime);
    }

    /**
     * Same attach-or-start pattern as the detail request, told apart from it by the response
     * class.
     */
    private void enqueRelatedRequest() {
        mUncachedSpiceManager.addListenerIfPending(GarsatixNewsResponse.class, hashCode(), new RelatedRequestListener());
    }

    private class RelatedRequestListener implements PendingRequestListener<GarsatixNewsResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {
            RelatedRequest relatedRequest;
            // Film posts use the boolean constructor, other posts the NEWS taxonomy; both use the
            // id or the post's id.
            if (mPostIsFilm) {
                relatedRequest = new RelatedRequest((mPostId != null) ? mPostId : mPost.id, true);
            } else {
                relatedRequest = new RelatedRequest((mPostId != null) ? mPostId : mPost.id, RelatedRequestTaxonomy.NEWS);
            }
            mUncachedSpiceManager.execute(relatedRequest, PostDetailFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new RelatedRequestListener());
        }

        @Override
        public void onRequestSuccess(final GarsatixNewsResponse result) {
            // A null result or an empty list hides the related section.
            if (result != null) {
                mRelated = result.news;

                if (mRelated.size() > 0) {

                    mRelatedLayout.setVisibility(View.VISIBLE);
                    // show related news
                    mAdapter = new NewsAdapter(mContext);
                    mAdapter.setData(mRelated);
                    mAdapter.setHasHeader(false);

                    // The list is looked up under the fragment's root view, so it is only found
                    // while that view exists.
                    ListView listView = (ListView) getView().findViewById(R.id.list);
                    listView.setAdapter(mAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // Opens a new PostDetailActivity for the tapped item with its id and
                            // list flag, the sender section and subsection, and the film flag
                            // carried over from this post.
                            Intent intent = new Intent(mContext, PostDetailActivity.class);
                            intent.putExtra(PostDetailFragment.KEY_POST_ID, mRelated.get(position).id);
                            intent.putExtra(PostDetailFragment.KEY_POST_IS_LIST, mRelated.get(position).isListContentType());
                            intent.putExtra("key_sender_section", Section.WEB.getValue());
                            intent.putExtra("key_sender_subsection", mPostIsFilm ? SubSection.SPECIAL.getValue() : SubSection.HOT.getValue());
                            intent.putExtra(PostDetailFragment.KEY_POST_IS_FILM, mPostIsFilm);
                            startActivity(intent);
                        }
                    });

                    // this line is used to calculate the listview height
                    ListLayoutManager.setListViewHeightBasedOnChildren(listView);

                } else {
                    mRelatedLayout.setVisibility(View.GONE);
                }
            } else {
                mRelatedLayout.setVisibility(View.GONE);
            }
        }
    }

    // Announcements request
    private class AnnouncementsRequestListener implements PendingRequestListener<GarsatixAnnouncementsListResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {

            // Same id fallback as the related request.
            AnnouncementsRequest announcementsRequest = new AnnouncementsRequest(mPostId != null ? mPostId : mPost.id);
            mUncachedSpiceManager.execute(announcementsRequest, PostDetailFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new AnnouncementsRequestListener());
        }

        @Override
        public void onRequestSuccess(final GarsatixAnnouncementsListResponse result) {

            if (result != null) {
                mAnnouncement = result;

                // An empty list leaves the page untouched.
                if (mAnnouncement.size() > 0) {

                    String announcementHtml = "";

                    // Each announcement is rendered from the snippet template and appended in list
                    // order.
                    for (GarsatixAnnouncement announcement : mAnnouncement) {
                        announcementHtml += composeAnnouncement(announcement);
                    }

                    // update webview
                    mGarsatixDetailPostResponse.html = mGarsatixDetailPostResponse.html.replace("<!--#film_googleplay#--!>", announcementHtml);
                    // Reloads the whole page so the injected snippets appear.
                    mWebView.loadDataWithBaseURL("file:///android_asset", mGarsatixDetailPostResponse.html, "text/html", "utf-8", null);

                }
            }
        }
    }

    /**
     * Reads the snippet template on each call; title and URL are HTML-encoded, the description is
     * inserted as-is so its markup renders, and the icon URL comes from the sponsored-section
     * config.
     */
    private String composeAnnouncement(GarsatixAnnouncement announcement) {

        String html = DetailPostRequest.readHtml("articleDetailGooglePlaySnippet.html");

        html = html.replace("#title#", TextUtils.htmlEncode(announcement.title)).replace("#body#", announcement.description).
                replace("#link#", TextUtils.htmlEncode(announcement.url)).replace("#imageLink#", GarsatixApplication.getInstance().getRemoteConfig().getSponsoredSection().getLinkIconUrl());

        return html;
    }


    /**
     * Same attach-or-start pattern, keyed by this fragment with the announcement response class.
     */
    private void enqueAnnouncementsRequest() {
        mUncachedSpiceManager.addListenerIfPending(GarsatixAnnouncementsListResponse.class, hashCode(), new AnnouncementsRequestListener());
    }



}
