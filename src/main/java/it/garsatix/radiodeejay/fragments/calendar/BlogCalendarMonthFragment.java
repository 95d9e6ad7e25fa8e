/*
 * Shows one month of a blog feed as a grid of days and lets the user pick a day that has a post.
 * On view creation it shows the loader and asks the uncached RoboSpice manager for a request
 * already pending under this fragment's hashCode(). If none exists, BlogFeedListener starts a new
 * one for the month's year and month. A successful response replaces mBlogRssResponse and refills
 * the grid adapter. A click on a day with a matching feed entry returns that entry's key and the
 * response to the calling activity, then finishes it.
 */
package it.garsatix.radiodeejay.fragments.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.BlogCalendarAdapter;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.models.rss.response.BlogRssResponse;
import it.garsatix.radiodeejay.spice.requests.BlogRssRequest;
import it.garsatix.radiodeejay.utils.DateUtilities;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BlogCalendarMonthFragment extends BaseFragment implements OnItemClickListener
{
    public static final String KEY_DATE = "key_date";
    public static final String KEY_BLOG_RESPONSE = "key_blog_response";

    private BlogRssResponse mBlogRssResponse;
    /**
     * Holds the month this page shows. It is set only when arguments exist, and the adapter, the
     * request and the click matching all read it.
     */
    private Calendar mCalendar;
    private BlogCalendarAdapter mAdapter;

    private GridView mGridView;

    public static BlogCalendarMonthFragment newInstance(BlogRssResponse blogRssResponse, Date month)
    {
        BlogCalendarMonthFragment fragment = new BlogCalendarMonthFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATE, month);
        args.putSerializable(KEY_BLOG_RESPONSE, blogRssResponse);
        fragment.setArguments(args);
        return fragment;
    }

    public BlogCalendarMonthFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mCalendar = new GregorianCalendar();
            mCalendar.setTime((Date) getArguments().getSerializable(KEY_DATE));

            mBlogRssResponse = (BlogRssResponse) getArguments().getSerializable(KEY_BLOG_RESPONSE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_calendar_month, null);
        initLoader(v);
        mGridView = (GridView) v.findViewById(R.id.calendar_gv);
        mAdapter = new BlogCalendarAdapter(mContext, mCalendar);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        enqueBlogFeedRequest();

        return v;
    }

    private void enqueBlogFeedRequest()
    {
        showLoading();
        // If a request of this type with the same cache key is still running, the listener is
        // attached to it; otherwise RoboSpice calls onRequestNotFound, which starts a new request.
        mUncachedSpiceManager.addListenerIfPending(BlogRssResponse.class, hashCode(), new BlogFeedListener());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Each feed key is a date in the form yyyy.MM.dd,HH:mm:ss. Until a fetch succeeds, the
        // response searched here is the one passed to newInstance.
        for (String key : mBlogRssResponse.calendarHashMap.keySet())
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateUtilities.convertStringToDate(key, "yyyy.MM.dd,HH:mm:ss"));
            // A blank cell has no day, so the loop stops on the first key and the click does
            // nothing. Non-blank cells are parsed as integers below, so they must hold a day
            // number.
            if (TextUtils.isEmpty(mAdapter.days[position]))
                break;
            // A key matches only when its year, month and day all equal the shown month and the
            // clicked cell; for example, cell "7" matches a key for day 7 of this month.
            if (cal.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH)
                    && cal.get(Calendar.DAY_OF_MONTH) == Integer.valueOf(mAdapter.days[position]))
            {
                Intent i = new Intent();
                i.putExtra("key_hash_blog", key);
                i.putExtra("key_month_blog", mBlogRssResponse);
                // The caller receives result code 1, with the key under key_hash_blog and the
                // response under key_month_blog; the return stops the search at the first match.
                getActivity().setResult(1, i);
                getActivity().finish();
                return;
            }
        }

    }

    private class BlogFeedListener implements PendingRequestListener<BlogRssResponse>
    {

        @Override
        public void onRequestNotFound()
        {
            // Calendar.MONTH counts from zero, so 1 is added before sending: March (2) is sent as
            // "3".
            BlogRssRequest request = new BlogRssRequest(mBlogRssResponse.url, String.valueOf(mCalendar.get(Calendar.YEAR)), String.valueOf(mCalendar.get(Calendar.MONTH) + 1));
            // Reuses the fragment's hashCode() as the request key, so addListenerIfPending can find
            // this request later. ALWAYS_EXPIRED is passed as the cache duration.
            mUncachedSpiceManager.execute(request, BlogCalendarMonthFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new BlogFeedListener());
        }

        @Override
        public void onRequestFailure(SpiceException spiceException)
        {
            // Only the loader is hidden; the grid keeps whatever data it already had.
            hideLoading();
        }

        @Override
        public void onRequestSuccess(BlogRssResponse blogRssResponse)
        {
            hideLoading();
            mBlogRssResponse = blogRssResponse;
            mAdapter.setData(mBlogRssResponse);
        }
    }
}
