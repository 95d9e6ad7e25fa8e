/*
 * Hosts three favourites tabs (listen later, read later and favourite programmes) in a ViewPager
 * with a styled tab strip, next to an interstitial frame. onCreateView reads an optional start
 * page from the arguments, styles the tab strip while keeping it invisible, and queues the
 * interstitial request. loadContentFragment then creates the three child fragments, shows the tabs
 * and binds a PreferitiAdapter, whose getItem hands back those stored fields. The first page shown
 * and each page selected later get trackFragmentOpened called.
 */
package it.garsatix.radiodeejay.fragments.preferiti;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.fragments.BaseInterstitialFragment;
import it.garsatix.radiodeejay.widgets.PagerSlidingTabStripExtended;

public class PreferitiFragment extends BaseInterstitialFragment {

    /**
     * Argument key for the tab index to open first, 0 to 2 in TITLES order; for example, 1 opens
     * read later.
     */
    public final static String KEY_SELECTED_PAGE = "selected_page";
    
    private PreferitiAdapter mAdapter;
    private ViewPager mPager;
    private PagerSlidingTabStripExtended mTabs;

    private AscoltaDopoFragment mAscoltaDopoFragment;
    private PreferitiProgrammiFragment mPreferitiFragment;
    private LeggiDopoFragment mReadLaterFragment;
    /**
     * A value of -1 means no page was requested, and the pager stays on its default page.
     */
    private int selectedPage = -1;

    public static PreferitiFragment newInstance() {
        return new PreferitiFragment();
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programmi, null);

        // getArguments() is dereferenced, so this fragment has to be given an arguments bundle
        // even when no page is chosen.
        if(getArguments().containsKey(KEY_SELECTED_PAGE)) {
            selectedPage = getArguments().getInt(KEY_SELECTED_PAGE);
        }

        mTabs = (PagerSlidingTabStripExtended) view.findViewById(R.id.tabs);
        mPager = (ViewPager) view.findViewById(R.id.pager);

        // Kept invisible until loadContentFragment binds the pager.
        mTabs.setVisibility(View.INVISIBLE);

        // Add the custom tabs for correct visualize each page in sliding menu
        mTabs.setTextColor(mContext.getResources().getColor(R.color.colorTabTitle));
        try {
            // Getting tab title font param
            final Typeface  tabTypeface = Typeface.createFromAsset(mContext.getAssets(), "Comfortaa-Bold.ttf");
            mTabs.setTypeface(tabTypeface, Typeface.NORMAL);
        } catch (Exception e) {
            // If the font cannot be loaded, the tabs keep the default one
        }

        // The dimension is read in pixels and passed to the tab strip unchanged.
        int tabTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.tabFontSize);
        mTabs.setTextSize(tabTextSize);

        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // getItem returns the stored fragment for that tab, which is cast to BaseFragment so
            // its opening can be tracked on every selection.
            @Override
            public void onPageSelected(int position) {
                ((BaseFragment) mAdapter.getItem(position)).trackFragmentOpened();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        setInterstitialFrameLayout((FrameLayout) view.findViewById(R.id.interstitialFrameLayout));

        enqueAdvInterstitialRequest();
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void loadContentFragment() {

        // The child fragments must exist before the adapter is used, because getItem returns these
        // fields and would otherwise return null.
        mAscoltaDopoFragment = AscoltaDopoFragment.newInstance();
        mPreferitiFragment = PreferitiProgrammiFragment.newInstance();
        mReadLaterFragment = LeggiDopoFragment.newInstance();

        mTabs.setVisibility(View.VISIBLE);

        // Create the adapter that will return a fragment for each of the three
        // tabs.
        mAdapter = new PreferitiAdapter(getChildFragmentManager());
        if (mPager != null) {
            // Any exception while binding is swallowed, so the tabs stay visible even if the pager
            // was not fully set up.
            try {
                mPager.setAdapter(mAdapter);
                // A requested page is applied before setViewPager, so the tab strip starts on that
                // page.
                if(selectedPage>=0){
                    mPager.setCurrentItem(selectedPage);
                }
                // Add the tabs to main screen
                mTabs.setViewPager(mPager);
                ((BaseFragment) mAdapter.getItem(mPager.getCurrentItem())).trackFragmentOpened();
            } catch (Exception e) {

            }
        }

    }


    // ------------------------------
    // Utility Classes
    // ------------------------------

    public class PreferitiAdapter extends FragmentStatePagerAdapter {

        /**
         * The order of the titles fixes the page order (0 listen later, 1 read later, 2 favourite
         * programmes) and must match getItem; mContext has to be set when the adapter is built.
         */
        private final String[] TITLES = {mContext.getString(R.string.tab_programmi_ascolta_dopo_title), mContext.getString(R.string.tab_wh_readlater), mContext.getString(R.string.tab_programmi_preferiti_title)};



        public PreferitiAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            // One page per title, so three pages.
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null only for positions outside 0 to 2, which getCount never produces.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = mAscoltaDopoFragment;
                    break;
                case 1:
                    fragment = mReadLaterFragment;
                    break;
                case 2:
                    fragment = mPreferitiFragment;
                    break;
            }
            return fragment;
        }
    }

}
