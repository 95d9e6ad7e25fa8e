/*
 * Shows a paged news list and loads each page through the uncached RoboSpice manager under the
 * fragment's hashCode key, using the current list size as the offset. A scroll listener asks for
 * the next page when the last row comes into view, and lastOffsetCalled holds back repeat requests
 * until the list grows or a request fails. Each success appends the page to mNews, stores the
 * first non-empty date in the application as the last news timestamp, and refreshes the adapter. A
 * recreated fragment restores the saved list instead of fetching it again, and tapping a row opens
 * PostDetailActivity for that post.
 */
package it.garsatix.radiodeejay.fragments.whatshot;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.PostDetailActivity;
import it.garsatix.radiodeejay.adapters.NewsAdapter;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.garsatix.GarsatixNews;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixNewsResponse;
import it.garsatix.radiodeejay.spice.requests.NewsRequest;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final String NEWS_KEY = "news_key";

    private NewsAdapter mAdapter;

    /**
     * Pages are accumulated here in load order. onItemClick maps list positions straight onto it,
     * and its size is the offset of the next request.
     */
    public List<GarsatixNews> mNews;

    /**
     * Holds the mNews size at the last page request, so that repeated onScroll calls at the bottom
     * do not fire duplicate requests until the list grows or the request fails.
     */
    public int lastOffsetCalled = 0;


    private void enqueNewsRequest() {
        showLoading();
        mUncachedSpiceManager.addListenerIfPending(GarsatixNewsResponse.class, hashCode(), new NewsRequestListner());
    }

    public static NewsFragment newInstance() {
        NewsFragment f = new NewsFragment();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation; a list restored in onCreateView replaces it.
        mNews = new ArrayList<GarsatixNews>();
        lastOffsetCalled = 0;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wh_news, null);

        initLoader(view);

        ListView listView = (ListView) view.findViewById(R.id.list);
        mAdapter = new NewsAdapter(mContext);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // For example, first 10, visible 5 and total 15 give 15 == 15, so the last row is
                // on screen.
                boolean lastVisible = firstVisibleItem + visibleItemCount == totalItemCount;

                // Skipping a total of 0 keeps the empty list, before the first page arrives, from
                // firing a request next to the one sent by onCreateView.
                if (totalItemCount != 0 && lastVisible) {

                    if (lastOffsetCalled == mNews.size()) { // only call request if size isn't changed
                        return;
                    }

                    lastOffsetCalled = mNews.size();
                    enqueNewsRequest();

                }

            }
        });

        GarsatixNewsResponse garsatixNewsResponse = savedInstanceState != null ? (GarsatixNewsResponse) savedInstanceState.getSerializable(NEWS_KEY) : null;
        if (garsatixNewsResponse != null) {
            mNews = garsatixNewsResponse.news;
            // Set one below the size so that the first scroll to the end asks for the next page:
            // 20 restored items give 19, which differs from 20.
            lastOffsetCalled = mNews.size() - 1;
            mAdapter.setData(mNews);
        } else {
            // The first request goes out with lastOffsetCalled still 0. Once it adds, say, 20
            // items, 0 differs from 20, so scrolling to the end asks for offset 20.
            enqueNewsRequest();
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, PostDetailActivity.class);
        intent.putExtra("key_post_id", mNews.get(position).id);
        intent.putExtra("key_post_is_list", mNews.get(position).isListContentType());
        intent.putExtra("key_sender_section", WebTrekkUtils.Section.WEB.getValue());
        intent.putExtra("key_sender_subsection", WebTrekkUtils.SubSection.HOT.getValue());

        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty list is not saved, so onCreateView loads again instead of restoring nothing.
        if (mNews != null && mNews.size() > 0) {
            GarsatixNewsResponse response = new GarsatixNewsResponse();
            response.news = mNews;
            outState.putSerializable(NEWS_KEY, response);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void trackFragmentOpened() {
        if (mContext != null) {
            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSottoSezione(mContext, WebTrekkUtils.Section.WEB.getValue(), WebTrekkUtils.SubSection.HOT.getValue()));
            KruxUtils.trackSectionOpenTask(mContext, "http://www.musicstation.example/news/", "homepage_sezione");
        } else {
            trackOpened = true;
        }
    }

    private class NewsRequestListner implements PendingRequestListener<GarsatixNewsResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideLoading();
            // One below the size, so the next scroll to the end asks for the failed page again.
            lastOffsetCalled = mNews.size() - 1;
        }

        @Override
        public void onRequestNotFound() {
            // The offset is the number of news items already held, so each page continues after
            // the last one.
            NewsRequest request = new NewsRequest(mNews.size(), true);
            mUncachedSpiceManager.execute(request, NewsFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new NewsRequestListner());
        }

        @Override
        public void onRequestSuccess(GarsatixNewsResponse newsResponse) {
            hideLoading();

            mNews.addAll(newsResponse.news);

            String lastUpdate = null;

            // Takes the date of the first item in list order that has one, not the date from the
            // page just added.
            for (GarsatixNews garsatixNews : mNews) {
                if (!TextUtils.isEmpty(garsatixNews.date)) {
                    lastUpdate = garsatixNews.date;
                    break;
                }
            }
            // The timestamp is stored through the application object; if no item has a date,
            // nothing is stored.
            if ((mNews.size() > 0) && (lastUpdate != null)) {
                ((GarsatixApplication) getActivity().getApplication()).setLastNewsTimestamp(getActivity().getApplicationContext(), lastUpdate);
            }

            mAdapter.setData(mNews);
        }
    }
}
