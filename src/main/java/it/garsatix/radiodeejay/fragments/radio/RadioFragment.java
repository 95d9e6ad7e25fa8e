/*
 * Hosts a three-page radio screen (on-air, webradio list and webradio detail) in a ViewPager with
 * a tab strip. onCreateView reads the arguments and sets up the pager and the hidden strip.
 * loadContentFragment then builds fresh child pages, installs the adapter and page listener, and
 * jumps to any requested page. Otto bus events update the shared selected webradio and title,
 * store the webradio on the application and rename the detail tab in place. Each page change is
 * reported to the hosting BaseMiniPlayerActivity and tracked as opened.
 */
package it.garsatix.radiodeejay.fragments.radio;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.BaseMiniPlayerActivity;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.fragments.BaseInterstitialFragment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;
import it.garsatix.radiodeejay.models.player.PlayInfo;

public class RadioFragment extends BaseInterstitialFragment {

    /**
     * Argument key whose presence alone opens the webradio list page; a non-empty value is also
     * passed on to WebradioFragment.
     */
    public static final String WEBRADIO_CONTENT_ID = "webradio_content_id";

    /**
     * Ordinals double as pager positions (0, 1, 2) and must match the order in
     * RadioAdapter.getItem.
     */
    public enum SelectedPage {
        ONAIR,
        WEBRADIO,
        WEBRADIO_DETAIL
    }

    /**
     * Bus event pairing a webradio with its title, which is copied from the webradio's title when
     * constructed, so a null webradio fails here.
     */
    public static class CurrentWebradioTitle {
        public String mTitle;
        public GarsatixWebradio mGarsatixWebradio;

        public CurrentWebradioTitle(GarsatixWebradio garsatixWebradio) {
            this.mGarsatixWebradio = garsatixWebradio;
            this.mTitle = garsatixWebradio.title;
        }
    }

    private PagerSlidingTabStrip mTabs;
    private ViewPager mPager;

    private RadioAdapter mAdapter;

    private OnAirFragment mOnAirFragment;
    private WebradioFragment mWebradioFragment;
    private WebradioDetailFragment mWebradioDetailFragment;

    private GarsatixWebradio selectedWebradio;

    /**
     * -1 means no page is forced; loadContentFragment moves the pager only for values of 0 or
     * more.
     */
    private int selectedPage = -1;

    /**
     * Stays null when the argument is missing or empty, which keeps the default WebradioFragment.
     */
    private String webradioToLoad = null;
    /**
     * Null or empty makes the detail tab show the default string from getCurrentRadioTitle.
     */
    private String mCurrentRadioTitle;

    public static RadioFragment newInstance() {
        RadioFragment fragment = new RadioFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public RadioFragment() {
        // Required empty public constructor
    }

    public class RadioAdapter extends FragmentPagerAdapter {

        /**
         * Built once per adapter, so the third title is fixed at construction; later title changes
         * edit the tab view directly through setWebradioDetailsTabTitle, and the array's length of
         * 3 sets the page count.
         */
        private final String[] TITLES = {mContext.getString(R.string.tab_radio_on_air),
                mContext.getString(R.string.tab_radio_webradio),
                getCurrentRadioTitle()};


        public RadioAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances already held in fields; any position other than 0 to 2 yields
            // null.
            switch (position) {
                case 0:
                    return mOnAirFragment;

                case 1:
                    return mWebradioFragment;

                case 2:
                    return mWebradioDetailFragment;
            }
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_musica, null);
        // For example, a key holding "" still selects page 1 but leaves webradioToLoad null.
        if (getArguments().containsKey(WEBRADIO_CONTENT_ID)) {
            selectedPage = SelectedPage.WEBRADIO.ordinal();
            if (!TextUtils.isEmpty(getArguments().getString(WEBRADIO_CONTENT_ID))) {
                webradioToLoad = getArguments().getString(WEBRADIO_CONTENT_ID);
            }
        }

        mPager = (ViewPager)
                view.findViewById(R.id.pager);

        mTabs = (PagerSlidingTabStrip)
                view.findViewById(R.id.tabs);
        // Kept hidden until loadContentFragment has attached the adapter.
        mTabs.setVisibility(View.INVISIBLE);

        mTabs.setTextColor(mContext.getResources().getColor(R.color.colorTabTitle));
        // If the font asset cannot be loaded, the exception is ignored and the strip keeps its
        // default typeface.
        try{
            Typeface tab_title_typeface = Typeface.createFromAsset(mContext.getAssets(), "Comfortaa-Bold.ttf");
            mTabs.setTypeface(tab_title_typeface, Typeface.NORMAL);
        }catch (Exception ex){

        }
        mTabs.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.tabFontSize));

        // Passes the frame to BaseInterstitialFragment.
        setInterstitialFrameLayout((FrameLayout) view
                .findViewById(R.id.interstitialFrameLayout));
        return view;
    }

    public String getCurrentRadioTitle() {
        if(TextUtils.isEmpty(mCurrentRadioTitle)) {
            return mContext.getString(R.string.tab_radio_dettaglio_webradio);
        }
        else {
            return mCurrentRadioTitle;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to the page currently shown, so it needs mAdapter from
        // loadContentFragment.
        mAdapter.getItem(mPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This builds the child fragments and the adapter, so it must run before
        // mAdapter.getItem(0) is used below. Another requested page was already tracked by
        // onPageSelected.
        loadContentFragment();
        if (mPager.getCurrentItem() == 0)
            ((BaseFragment) mAdapter.getItem(0)).trackFragmentOpened();
    }

    @Subscribe
    public void onInfo(CurrentWebradioTitle title) {
        if(TextUtils.isEmpty(mCurrentRadioTitle)) {
            mCurrentRadioTitle = title.mTitle;
            selectedWebradio = title.mGarsatixWebradio;
            GarsatixApplication.getInstance().setLastWebradio(selectedWebradio);
            setWebradioDetailsTabTitle(mCurrentRadioTitle);
            if(mWebradioDetailFragment == null) {
                mWebradioDetailFragment = WebradioDetailFragment.newInstance(title.mGarsatixWebradio);
            } else {
                mWebradioDetailFragment.setWebradio(title.mGarsatixWebradio);
            }
        }
    }

    @Subscribe
    public void onInfo(GarsatixWebradio garsatixWebradio) {
        selectedWebradio = garsatixWebradio;
        GarsatixApplication.getInstance().setLastWebradio(selectedWebradio);
        mCurrentRadioTitle = selectedWebradio.title;
        setWebradioDetailsTabTitle(mCurrentRadioTitle);
        if(mWebradioDetailFragment != null) {
            mWebradioDetailFragment.setWebradio(selectedWebradio);
        }
        mPager.setCurrentItem(SelectedPage.WEBRADIO_DETAIL.ordinal(), true);
    }

    @Subscribe
    public void onInfo(PlayInfo playInfo) {
        // Reacts only to webradio plays carrying a GarsatixWebradio; unlike the handler above, it
        // neither switches page nor updates the detail fragment.
        if (playInfo.type != null && playInfo.data instanceof GarsatixWebradio) {
            if (playInfo.type.equals(PlayInfo.PlayInfoType.WEBRADIO)) {
                selectedWebradio = (GarsatixWebradio) playInfo.data;
                GarsatixApplication.getInstance().setLastWebradio(selectedWebradio);
                mCurrentRadioTitle = selectedWebradio.title;
                setWebradioDetailsTabTitle(mCurrentRadioTitle);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void loadContentFragment() {
        // A webradio already chosen through a bus event wins; otherwise the application's last
        // webradio is used.
        if (selectedWebradio == null) {
            selectedWebradio = GarsatixApplication.getInstance().getLastWebradio();
        }
        mOnAirFragment = OnAirFragment.newInstance();
        mWebradioFragment = webradioToLoad == null ? WebradioFragment.newInstance() : WebradioFragment.newInstance(webradioToLoad);
        mWebradioDetailFragment = WebradioDetailFragment.newInstance(selectedWebradio);
        mTabs.setVisibility(View.VISIBLE);
        // Pages still held by the child fragment manager, from an earlier load or from before a
        // recreation, are removed, or the new adapter would show them instead of the fresh ones.
        if (getChildFragmentManager().getFragments() != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            transaction.commitAllowingStateLoss();
            // Runs the removals now, before the new adapter looks for existing fragments.
            getChildFragmentManager().executePendingTransactions();
        }
        mAdapter = new RadioAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        mTabs.setViewPager(mPager);

        ((BaseMiniPlayerActivity) getActivity()).setCurrentFragment(mOnAirFragment);

        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Fires for user swipes and for setCurrentItem below; the cast assumes every page
            // extends BaseFragment.
            @Override
            public void onPageSelected(int position) {
                ((BaseMiniPlayerActivity) getActivity()).setCurrentFragment(mAdapter.getItem(position));

                ((BaseFragment) mAdapter.getItem(position)).trackFragmentOpened();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The listener is already attached, so a jump is reported and tracked: selectedPage 1
        // calls setCurrentItem(1), which triggers onPageSelected(1) for WebradioFragment.
        if (selectedPage >= 0) {
            mPager.setCurrentItem(selectedPage);
        }
    }

    /**
     * Reaches into the strip's view tree: its first child holds the tabs, and the child at index 2
     * is the detail tab's TextView, so this needs the strip to be bound to the pager first.
     */
    public void setWebradioDetailsTabTitle(String webradioTitle) {
        ViewGroup vg = (ViewGroup) mTabs.getChildAt(0);
        TextView tabTitle = (TextView) vg.getChildAt(2);
        tabTitle.setText(webradioTitle);
    }
}
