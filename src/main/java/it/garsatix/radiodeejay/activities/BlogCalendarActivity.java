/*
 * Opens a calendar for a blog: the blog feed and a date arrive as serializable intent extras under
 * KEY_BLOG and KEY_GARSATIX_DATE, and both are handed to a BlogCalendarFragment shown in the
 * content frame.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.calendar.BlogCalendarFragment;
import it.garsatix.radiodeejay.models.rss.response.BlogRssResponse;

import java.util.Date;

public class BlogCalendarActivity extends BaseNoDrawerActivity {

    public static final String KEY_BLOG = "key_blog";
    public static final String KEY_GARSATIX_DATE = "garsatix_date";

    private BlogRssResponse mBlogRssResponse;
    private Date mDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either extra may be absent, in which case null is passed on to the fragment.
        if (getIntent() != null) {

            mBlogRssResponse = (BlogRssResponse) getIntent().getSerializableExtra(KEY_BLOG);
            mDate = (Date) getIntent().getSerializableExtra(KEY_GARSATIX_DATE);
        }

        setDefaultToolbarTitle("");

        BlogCalendarFragment blogcalendarFragment = BlogCalendarFragment.newInstance(mBlogRssResponse, mDate);

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, blogcalendarFragment).commit();
    }
}
