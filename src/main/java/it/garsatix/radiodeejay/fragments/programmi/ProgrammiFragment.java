/*
 * Hosts three program tabs in a ViewPager: catch-up, 50 podcast and schedule. onCreateView reads
 * the requested page, prepares the hidden tab strip and enqueues an interstitial ad request.
 * loadContentFragment, overridden from BaseInterstitialFragment, then creates the three child
 * fragments, shows the tabs, attaches the pager adapter and opens the requested page. Each page
 * selection calls trackFragmentOpened on that page's fragment.
 */
package it.garsatix.radiodeejay.fragments.programmi;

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

public class ProgrammiFragment extends BaseInterstitialFragment {

    /**
     * Constant order matches the adapter positions 0 to 2.
     */
    public enum SelectedPage {
        ASCOLTADOPO, FIFTYPODCAST, PALINSESTO
    }

    private PalinsestoFragment mPalinsestoFragment;
    private FiftyPodcastFragment mFiftyPodcastFragment;
    private RiascoltaFragment mRiascoltaFragment;

    private PagerSlidingTabStripExtended mTabs;
    private ViewPager mPager;
    private ProgrammiAdapter mAdapter;

    /**
     * -1 means no page was requested, so the pager stays on its first page.
     */
    private int selectedPage = -1;

    public static ProgrammiFragment newInstance(){
        return new ProgrammiFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_programmi, null);

        // recupera l'eventuale pagina passata al frammento
        if(getArguments().containsKey("selected_page")){
            // The value is a pager index; for example, 2 opens the schedule tab once
            // loadContentFragment runs. getArguments is dereferenced, so arguments must be set.
            selectedPage = getArguments().getInt("selected_page");
        }

        // riferimento alle tab ed al ViewPager
        mTabs = (PagerSlidingTabStripExtended) rootView.findViewById(R.id.tabs);
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Kept hidden until loadContentFragment attaches the pager.
        mTabs.setVisibility(View.INVISIBLE);
        mTabs.setTextColor(mContext.getResources().getColor(R.color.colorTabTitle));

        try{
            // If the font asset cannot be loaded, the exception is ignored and the strip keeps its
            // default typeface.
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "Comfortaa-Bold.ttf");
            mTabs.setTypeface(tf, Typeface.NORMAL);
        } catch (Exception ignored){

        }
        mTabs.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.tabFontSize));

        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // getItem returns the stored child instances, so tracking goes to the fragment the
                // pager actually shows.
                BaseFragment fragment = (BaseFragment) mAdapter.getItem(position);
                fragment.trackFragmentOpened();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Interstitial
        FrameLayout interstitialFrameLayout = (FrameLayout) rootView.findViewById(R.id.interstitialFrameLayout);
        setInterstitialFrameLayout(interstitialFrameLayout);
        enqueAdvInterstitialRequest();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void loadContentFragment() {
        // The children exist only from here on; before this, getItem returns null for every
        // position.
        mPalinsestoFragment = PalinsestoFragment.newInstance();
        mRiascoltaFragment = RiascoltaFragment.newInstance();
        mFiftyPodcastFragment = FiftyPodcastFragment.newInstance();

        mTabs.setVisibility(View.VISIBLE);

        mAdapter = new ProgrammiAdapter(getChildFragmentManager());

        // selezione pagina
        if(mPager != null) {
            mPager.setAdapter(mAdapter);
            mTabs.setViewPager(mPager);

            // For example, selectedPage 2 makes the schedule the current page, and 0 or -1 leave
            // the first tab current.
            if (selectedPage >= 0)
                mPager.setCurrentItem(selectedPage);

            // Tracks tab 0 only when it is the one shown; another requested page was already
            // tracked by onPageSelected.
            BaseFragment fragment = (BaseFragment) mAdapter.getItem(0);
            if (mPager.getCurrentItem() == 0)
                fragment.trackFragmentOpened();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Adapter over the three held fragments, where title index and getItem case use the same
     * position.
     */
    public class ProgrammiAdapter extends FragmentStatePagerAdapter {

        /**
         * Filled when the adapter is constructed, so mContext must already be set. Its length
         * fixes getCount at 3.
         */
        private final String[] TITLES = {
                mContext.getString(R.string.tab_programmi_riascolta_title),
                mContext.getString(R.string.tab_programmi_50_podcast_title),
                mContext.getString(R.string.tab_programmi_palinsesto_title)
        };

        public ProgrammiAdapter(FragmentManager fm) {
            super(fm);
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

            // frammento corrispondente alla posizione
            switch (position){
                case 0:
                    return mRiascoltaFragment;
                case 1:
                    return mFiftyPodcastFragment;
                case 2:
                    return mPalinsestoFragment;
                // Reached only for positions outside 0 to 2, which getCount never reports.
                default:
                    return null;
            }
        }
    }
}
