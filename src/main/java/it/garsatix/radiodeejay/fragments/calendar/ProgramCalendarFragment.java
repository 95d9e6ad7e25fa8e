/*
 * Presents a scrollable month calendar for one on-demand program: a ViewPager of
 * ProgramCalendarMonthFragment pages, one month each, plus previous and next buttons and a header
 * with the month and year. newInstance stores the program and the start date in the arguments, and
 * onCreate copies them into fields. onCreateView then wires up the pager, the adapter, the buttons
 * and the listener. Each position's month is its distance from FIRST_PAGE added to a copy of
 * mStartCalendar, computed the same way in getItem and onPageSelected so that the header and the
 * page agree.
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
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ProgramCalendarFragment extends BaseFragment implements ViewPager.OnPageChangeListener
{
    public static final String KEY_DATE = "key_date";
    public static final String KEY_GARSATIX_ON_DEMAND = "garsatix_on_demand";

    /**
     * There are 5000 positions in all, with the start month in the middle at 2500, leaving 2500
     * earlier months and 2499 later ones to swipe through.
     */
    public static final int LOOPS = 1000;
    public static final int PAGES = 5;
    public static final int FIRST_PAGE = LOOPS * PAGES / 2;

    private Calendar mStartCalendar;
    private GarsatixOnDemand mGarsatixOnDemand;

    private ViewPager mPager;
    private TextView mMonthTv;

    private CalendarAdapter mAdapter;

    /**
     * "MMMM yyyy" keeps the headers for the same month in different years distinct; the month name
     * follows the default locale.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");

    public static ProgramCalendarFragment newInstance(GarsatixOnDemand garsatixOnDemand, Date startDate)
    {
        ProgramCalendarFragment fragment = new ProgramCalendarFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATE, startDate);
        args.putSerializable(KEY_GARSATIX_ON_DEMAND, garsatixOnDemand);
        fragment.setArguments(args);
        return fragment;
    }

    public ProgramCalendarFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mStartCalendar = new GregorianCalendar();
            // mStartCalendar stays null without arguments, and onCreateView and the adapter both
            // dereference it, so the fragment must be created through newInstance.
            mStartCalendar.setTime((Date) getArguments().getSerializable(KEY_DATE));
            mGarsatixOnDemand = (GarsatixOnDemand) getArguments().getSerializable(KEY_GARSATIX_ON_DEMAND);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_calendar, null);

        mPager = (ViewPager) v.findViewById(R.id.calendar_pager);
        mAdapter = new CalendarAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        // Selecting FIRST_PAGE shows the start month, since getItem's offset there is zero.
        mPager.setCurrentItem(FIRST_PAGE);

        mMonthTv = (TextView) v.findViewById(R.id.month_tv);
        // The header is set directly because onPageSelected is registered only after this point
        // and so misses the first selection.
        mMonthTv.setText(sdf.format(mStartCalendar.getTime()));

        v.findViewById(R.id.next_month_btn).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moves one position, which is one month; onPageSelected then refreshes the header
                // for the new page.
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
     * The child fragment manager keeps the month pages owned by this fragment; the state adapter
     * drops page fragments that are off screen and keeps their saved state.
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
            // Cloning protects the shared start calendar. For example, position 2497 subtracts
            // three months, so a February start gives November of the year before.
            Calendar c = (Calendar) mStartCalendar.clone();
            c.add(Calendar.MONTH, position - FIRST_PAGE);
            return ProgramCalendarMonthFragment.newInstance(mGarsatixOnDemand, c.getTime());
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
        // This repeats getItem's arithmetic exactly, so the header text matches the month of the
        // page just selected.
        Calendar c = (Calendar) mStartCalendar.clone();
        c.add(Calendar.MONTH, position - FIRST_PAGE);
        mMonthTv.setText(sdf.format(c.getTime()));
    }
}
