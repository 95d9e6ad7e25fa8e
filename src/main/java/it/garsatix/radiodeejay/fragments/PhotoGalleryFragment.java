/*
 * Displays a swipeable, full-size gallery of image URLs passed in the "gallery_key" argument, with
 * a "current di total" counter. The pager adapter is attached only after the container's first
 * non-zero layout, because each page's image is resized to the screen width and that container
 * height. Tapping any image toggles both the host toolbar and the bottom indicator container,
 * tracked by one shared flag. The current page index is saved across recreation under
 * SAVED_PAGE_KEY.
 */
package it.garsatix.radiodeejay.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.BaseToolbarActivity;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.synesthesia.handroix.utils.HdxUiUtility;

import java.util.ArrayList;

public class PhotoGalleryFragment extends BaseFragment {

    public static final String SAVED_PAGE_KEY = "saved_page_key";
    private ViewPager mPager;
    private PhotoGalleryAdapter mAdapter;
    private TextView mTextView;
    private ArrayList<String> mGalleryUrls;
    /**
     * Shared by every page, so the toolbar and indicator stay in step whichever image is tapped.
     */
    private Boolean mIsToolbarVisible = Boolean.TRUE;
    private View mBottomContainer;
    /**
     * Set once in the layout listener before the adapter is attached, so every instantiateItem
     * call sees a real height.
     */
    private int mPagerHeight;

    public static PhotoGalleryFragment newInstance(ArrayList<String> urlsList) {
        PhotoGalleryFragment fragment = new PhotoGalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("gallery_key", urlsList);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Slides the container down by its own height, out of view. showPageIndicator returns it by
     * resetting the translation to 0.
     */
    public void hidePageIndicator() {
        mBottomContainer.animate()
                .translationY(mBottomContainer.getHeight())
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the list stays null, and onCreateView's size call would throw. The
        // fragment has to be created through newInstance.
        if(getArguments() != null) {
            mGalleryUrls = (ArrayList<String>) getArguments().getSerializable("gallery_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_phtogallery, null);
        mAdapter = new PhotoGalleryAdapter();
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mTextView = (TextView) v.findViewById(R.id.photogallery_tv);
        // The counter is 1-based: with five URLs, page index 0 shows "1 di 5".
        mTextView.setText(1 + " di " + mGalleryUrls.size());
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position + 1 is evaluated first, so index 2 of 5 shows "3 di 5".
                mTextView.setText(position + 1 + " di " + mGalleryUrls.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The adapter is set once the container height is known, since images are resized to it
        v.findViewById(R.id.pager_container).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A layout pass can run before the container has a height. A zero height is
                // ignored, and the listener stays registered until a real height arrives.
                if(v.findViewById(R.id.pager_container).getHeight() == 0) {
                    return;
                }

                mPagerHeight = v.findViewById(R.id.pager_container).getHeight();

                // The pre-Jelly Bean method name is used on older devices. Removing the listener
                // stops later layout passes from attaching the adapter again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    v.findViewById(R.id.pager_container).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    v.findViewById(R.id.pager_container).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                mPager.setAdapter(mAdapter);
            }
        });

        // -1 means no saved page; any other value comes from the Integer stored in
        // onSaveInstanceState.
        Integer currentPageNumber = -1;

        if(savedInstanceState != null && savedInstanceState.getSerializable(SAVED_PAGE_KEY) != null) {
            currentPageNumber = (Integer) savedInstanceState.getSerializable(SAVED_PAGE_KEY);
        }

        if(currentPageNumber != -1) {
            mPager.setCurrentItem(currentPageNumber);
        }

        mBottomContainer = v.findViewById(R.id.bottom_container);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as a serializable Integer and read back by the null check and cast in
        // onCreateView.
        outState.putSerializable(SAVED_PAGE_KEY, mPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    public void showPageIndicator() {

        mBottomContainer.animate()
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    public class PhotoGalleryAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the ImageView itself, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mGalleryUrls.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {

            // A fresh ImageView is built for every page. Picasso resizes each image to the screen
            // width by mPagerHeight, and centerInside keeps the aspect ratio within those bounds.
            // For example, on a 1080-pixel-wide screen with a 1500-pixel container, images fit
            // within 1080×1500.
            ImageView imageView = new ImageView(mContext);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            GarsatixPicassoProvider.getPicasso(mContext).load(mGalleryUrls.get(position))
                    .resize(HdxUiUtility.getScreenWidth(mContext), mPagerHeight)
                    .centerInside()
                    .into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The host must be a BaseToolbarActivity. The flag is flipped after the
                    // toolbar and the indicator are both moved.
                    if (mIsToolbarVisible) {
                        ((BaseToolbarActivity) getActivity()).hideToolbar();
                        hidePageIndicator();
                    } else {
                        ((BaseToolbarActivity) getActivity()).showToolbar();
                        showPageIndicator();
                    }

                    mIsToolbarVisible = !mIsToolbarVisible;
                }
            });

            container.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Matches the object returned by instantiateItem, which is the page view itself.
            return view == ((View) o);
        }
    }
}
