package it.garsatix.radiodeejay.fragments.whatshot;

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

/**
 * Container of the What's hot tabs (news, blogs, 50 songs chart, special). The content fragments
 * are built only in loadContentFragment, after the interstitial step, and the tabs stay invisible
 * until then.
 */
public class WhatsHotFragment extends BaseInterstitialFragment {

    /**
     * Tab indexes, sent as KEY_SELECTED_PAGE (NEWS must stay 0). The order must match TITLES and
     * getItem in WhatsHotAdapter.
     */
    public enum SelectedPage {
        NEWS, BLOG, FIFTYSONGS, SPECIAL
    }

    private NewsFragment mNewsFragment;
    private BlogFragment mBlogFragment;
    private FiftySongsFragment mFiftySongsFragment;
    private SponsoredSectionFragment mSponsoredSectionFragment;

    private PagerSlidingTabStripExtended mTabs;
    private ViewPager mPager;
    private WhatsHotAdapter mAdapter;

    /**
     * -1 means no page was asked for; the pager then stays on its first tab, NEWS.
     */
    private int selectedPage = -1;

    public static WhatsHotFragment newInstance() {
        return new WhatsHotFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_programmi, null);

        // recupera l'eventuale pagina passata al frammento
        if (getArguments() != null && getArguments().containsKey(KEY_SELECTED_PAGE)) {
            // Expected to be a SelectedPage ordinal, 0 to 3.
            selectedPage = getArguments().getInt(KEY_SELECTED_PAGE);
        }

        mTabs = (PagerSlidingTabStripExtended) rootView.findViewById(R.id.tabs);
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Hidden until loadContentFragment, since before then the pager has no adapter and the
        // tabs have nothing to show.
        mTabs.setVisibility(View.INVISIBLE);
        mTabs.setTextColor(mContext.getResources().getColor(R.color.colorTabTitle));

        // If the font asset cannot be loaded, the tabs keep the default typeface.
        try {
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "Comfortaa-Bold.ttf");
            mTabs.setTypeface(tf, Typeface.NORMAL);
        } catch (Exception ignored) {

        }
        // getDimensionPixelSize returns pixels, not sp.
        mTabs.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.tabFontSize));

        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Each page reports its own opening when the user switches tabs.
            @Override
            public void onPageSelected(int position) {
                ((BaseFragment) mAdapter.getItem(position)).trackFragmentOpened();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Interstitial
        setInterstitialFrameLayout((FrameLayout) rootView.findViewById(R.id.interstitialFrameLayout));
        enqueAdvInterstitialRequest();

        return rootView;
    }

    @Override
    protected void loadContentFragment() {
        // New instances on every call; getItem in the adapter hands out exactly these four.
        mNewsFragment = NewsFragment.newInstance();
        mBlogFragment = BlogFragment.newInstance();
        mFiftySongsFragment = FiftySongsFragment.newInstance();
        mSponsoredSectionFragment = SponsoredSectionFragment.newInstance();

        mTabs.setVisibility(View.VISIBLE);

        // The child fragment manager ties the tab fragments to this fragment, so they go away with
        // it.
        mAdapter = new WhatsHotAdapter(getChildFragmentManager());

        // mPager comes from findViewById; without it the tabs become visible but stay empty.
        if (mPager != null) {
            mPager.setAdapter(mAdapter);

            // The page is selected before setViewPager, so the tab listener does not fire and the
            // page opened is tracked once below.
            if (selectedPage >= 0) {
                mPager.setCurrentItem(selectedPage);
            }
            mTabs.setViewPager(mPager);

            ((BaseFragment) mAdapter.getItem(mPager.getCurrentItem())).trackFragmentOpened();
        }
    }

    public class WhatsHotAdapter extends FragmentStatePagerAdapter {

        /**
         * Order must match SelectedPage and the cases in getItem.
         */
        private final String[] TITLES = {
                mContext.getString(R.string.tab_wh_news),
                mContext.getString(R.string.tab_wh_blog),
                mContext.getString(R.string.tab_musica_50_songs_title),
                mContext.getString(R.string.tab_wh_special)
        };

        public WhatsHotAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position must be 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
            return TITLES[position];
        }

        @Override
        public int getCount() {
            // The tab count comes from TITLES, so a new tab needs a title, a getItem case and a
            // SelectedPage constant.
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances created in loadContentFragment.
            switch (position) {
                case 0:
                    return mNewsFragment;
                case 1:
                    return mBlogFragment;
                case 2:
                    return mFiftySongsFragment;
                case 3:
                    return mSponsoredSectionFragment;
                default:
                    // Not reached while getCount is 4.
                    return null;
            }
        }
    }
}
