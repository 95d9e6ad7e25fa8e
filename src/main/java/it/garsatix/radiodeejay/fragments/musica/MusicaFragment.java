/*
 * Hosts two tabbed pages, a chart fragment from the whatshot package and a RecentiFragment, in a
 * ViewPager titled by a PagerSlidingTabStrip. onCreateView keeps the strip invisible, styles it,
 * registers page-change tracking and queues an interstitial ad request through the base class.
 * Only loadContentFragment creates the page fragments and the adapter, shows the strip and reports
 * the first page as opened. Each later page selection calls trackFragmentOpened on the selected
 * page.
 */
package it.garsatix.radiodeejay.fragments.musica;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.astuetz.PagerSlidingTabStrip;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.fragments.BaseInterstitialFragment;

public class MusicaFragment extends BaseInterstitialFragment {

    private PagerSlidingTabStrip mTabs;
    private ViewPager mPager;
    private MusicaAdapter mAdapter;
    /**
     * The fully qualified name selects the whatshot class, not the class of the same simple name
     * in this package.
     */
    private it.garsatix.radiodeejay.fragments.whatshot.FiftySongsFragment mFiftySongsFragment;
    private RecentiFragment mRecentiFragment;

    public static MusicaFragment newInstance() {
        MusicaFragment myFragment = new MusicaFragment();
        return myFragment;
    }

    public class MusicaAdapter extends FragmentPagerAdapter {
        /**
         * Built when the adapter is constructed, so mContext is read then; the title order matches
         * getItem, and its length of 2 is the page count.
         */
        private final String[] TITLES = {
                mContext.getString(R.string.tab_musica_50_songs_title),
                mContext.getString(R.string.tab_musica_recenti_title),
        };


        public MusicaAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances created in loadContentFragment rather than new ones; a
            // position other than 0 or 1 gives null.
            switch (position) {
                case 0:
                    return mFiftySongsFragment;
                case 1:
                    return mRecentiFragment;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0 to 1 throws ArrayIndexOutOfBoundsException.
            return TITLES[position];
        }
    }

    @Override
    protected void loadContentFragment() {
        // The pages are created before the adapter, so getItem returns non-null fragments once the
        // pager asks for them.
        mFiftySongsFragment = it.garsatix.radiodeejay.fragments.whatshot.FiftySongsFragment.newInstance();
        mRecentiFragment = RecentiFragment.newInstance();
        mTabs.setVisibility(View.VISIBLE);
        // The child fragment manager owns the pages because they are nested inside this fragment.
        mAdapter = new MusicaAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        // The strip reads its titles from the pager's adapter, so it is bound after setAdapter.
        // The first page is reported explicitly because onPageSelected fires only on a page
        // change.
        mTabs.setViewPager(mPager);
        ((BaseFragment) mAdapter.getItem(0)).trackFragmentOpened();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_musica, null);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mTabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // Stays hidden until loadContentFragment has pages to show.
        mTabs.setVisibility(View.INVISIBLE);
        mTabs.setTextColor(mContext.getResources().getColor(R.color.colorTabTitle));
        // The bold font comes from the app assets; if loading fails, the strip keeps its default
        // font.
        try {
            Typeface boldTypeface = Typeface.createFromAsset(mContext.getAssets(),
                    "Comfortaa-Bold.ttf");
            mTabs.setTypeface(boldTypeface, Typeface.NORMAL);
        } catch (Exception e) {
            // keep the default tab font if the asset cannot be loaded
        }
        mTabs.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.tabFontSize));
        // The strip passes the pager's page-change callbacks on to this listener.
        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // The page's fragment is cast to BaseFragment to reach trackFragmentOpened, which
            // reports that page as opened.
            @Override
            public void onPageSelected(int position) {
                ((BaseFragment) mAdapter.getItem(position)).trackFragmentOpened();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The interstitial frame is handed to the base class before the interstitial request is
        // queued.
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
}
