/*
 * Shows a month-by-month calendar for a blog feed: a ViewPager whose pages are
 * BlogCalendarMonthFragment instances, one per month, with previous and next buttons and a header
 * naming the selected month. The start date and the feed response arrive through the arguments set
 * by newInstance and are read in onCreate. onCreateView then builds the pager and the header from
 * them, so both depend on those arguments being present. A page position maps to a month by its
 * distance from FIRST_PAGE, and getItem and onPageSelected each apply that mapping to a copy of
 * mStartCalendar.
 */
package it.garsatix.radiodeejay.fragments.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.models.rss.response.BlogRssResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BlogCalendarFragment extends BaseFragment implements ViewPager.OnPageChangeListener
{
    public static final String KEY_DATE = "key_date";
    public static final String KEY_BLOG_RESPONSE = "key_blog_response";

    /**
     * LOOPS * PAGES gives 5000 pages and FIRST_PAGE is 2500, so the pager reaches 2500 months
     * before the start month and 2499 after it.
     */
    public static final int LOOPS = 1000;
    public static final int PAGES = 5;
    public static final int FIRST_PAGE = LOOPS * PAGES / 2;

    private Calendar mStartCalendar;
    private BlogRssResponse mBlogRssResponse;

    private ViewPager mPager;
    private TextView mMonthTv;

    private CalendarAdapter mAdapter;

    /**
     * The pattern "MMMM" gives only the month name in the default locale, so months a year apart
     * get the same header text.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MMMM");

    public static BlogCalendarFragment newInstance(BlogRssResponse blogRssResponse, Date startDate)
    {
        BlogCalendarFragment fragment = new BlogCalendarFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATE, startDate);
        args.putSerializable(KEY_BLOG_RESPONSE, blogRssResponse);
        fragment.setArguments(args);
        return fragment;
    }

    public BlogCalendarFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mStartCalendar = new GregorianCalendar();
            mStartCalendar.setTime((Date) getArguments().getSerializable(KEY_DATE));
            mBlogRssResponse = (BlogRssResponse) getArguments().getSerializable(KEY_BLOG_RESPONSE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_calendar, null);

        mPager = (ViewPager) v.findViewById(R.id.calendar_pager);
        mAdapter = new CalendarAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        // The pager opens on FIRST_PAGE, where getItem adds an offset of zero, so the first page
        // shown is the start month itself.
        mPager.setCurrentItem(FIRST_PAGE);

        mMonthTv = (TextView) v.findViewById(R.id.month_tv);
        // The header is set by hand here because the page-change listener is attached only further
        // down, so this first setCurrentItem never reaches onPageSelected.
        mMonthTv.setText(sdf.format(mStartCalendar.getTime()));

        v.findViewById(R.id.next_month_btn).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each position is one month, so the buttons step one month forward or back and
                // the page-change callback then updates the header.
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        });

        v.findViewById(R.id.prev_month_btn).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });

        mPager.setOnPageChangeListener(this);

        return v;
    }

    /**
     * Builds month pages on demand through the child fragment manager; FragmentStatePagerAdapter
     * keeps fragments only for pages near the current one and saves the state of the rest.
     */
    public class CalendarAdapter extends FragmentStatePagerAdapter
    {
        public CalendarAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return LOOPS * PAGES;
        }

        @Override
        public Fragment getItem(int position)
        {
            // The clone leaves mStartCalendar unchanged for every later page, and add carries over
            // into the year, so with a November start, position 2503 gives the following February.
            Calendar c = (Calendar) mStartCalendar.clone();
            c.add(Calendar.MONTH, position - FIRST_PAGE);
            return BlogCalendarMonthFragment.newInstance(mBlogRssResponse, c.getTime());
        }

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Uses the same position-to-month mapping as getItem, so the header names the month that
        // the adapter built for this page.
        Calendar c = (Calendar) mStartCalendar.clone();
        c.add(Calendar.MONTH, position - FIRST_PAGE);
        mMonthTv.setText(sdf.format(c.getTime()));
    }
}
