/*
 * Shows the blog list and opens BlogDetailActivity with the tapped blog. onCreateView reuses a
 * response saved in the instance state when there is one. Otherwise it joins a pending
 * BlogsRequest under the key hashCode(), or starts one through onRequestNotFound. The listener
 * keeps the response in mGarsatixBlogResponse, and that field is what onItemClick and
 * onSaveInstanceState read.
 */
package it.garsatix.radiodeejay.fragments.whatshot;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.BlogDetailActivity;
import it.garsatix.radiodeejay.adapters.BlogsAdapter;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixBlogResponse;
import it.garsatix.radiodeejay.spice.requests.BlogsRequest;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

public class BlogFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final String BLOG_KEY = "blog_key";

    private GarsatixBlogResponse mGarsatixBlogResponse;
    private BlogsAdapter mAdapter;

    public BlogFragment() {
    }

    /**
     * @return a new instance of {@link BlogFragment}.
     */
    public static BlogFragment newInstance() {
        return new BlogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_wh_blog, null);
        initLoader(v);

        final ListView listView = ((ListView) v.findViewById(R.id.list));
        mAdapter = new BlogsAdapter(mContext);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // The cast expects the saved value to be a GarsatixBlogResponse or null. A present
        // response skips the network request entirely.
        mGarsatixBlogResponse = savedInstanceState != null ? (GarsatixBlogResponse) savedInstanceState.getSerializable(BLOG_KEY) : null;

        if (mGarsatixBlogResponse != null) {
            mAdapter.setData(mGarsatixBlogResponse);
        } else {
            enqueBlogRequest();
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, BlogDetailActivity.class);
        // position is used directly as an index into blogs, which relies on adapter rows being in
        // the same order as that list. The click also needs mGarsatixBlogResponse to be non-null.
        intent.putExtra("key_blog", mGarsatixBlogResponse.blogs.get(position));
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the response lets a recreated view fill the adapter without fetching again.
        outState.putSerializable(BLOG_KEY, mGarsatixBlogResponse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void trackFragmentOpened() {

        // Without a context nothing is sent and only trackOpened is set.
        if(mContext != null){
            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSottoSezione(mContext, WebTrekkUtils.Section.WEB.getValue(), WebTrekkUtils.SubSection.BLOGGERS.getValue()));

            KruxUtils.trackSectionOpenTask(mContext, "http://www.radiostation.example/blog/", "dettaglio_altro");


        }else
            trackOpened = true;
    }

    private void enqueBlogRequest() {
        // Shown before the lookup and hidden by the listener on success or failure.
        showLoading();
        // The key hashCode() must match the one passed to execute in onRequestNotFound, so that a
        // running request is found again.
        mUncachedSpiceManager.addListenerIfPending(GarsatixBlogResponse.class, hashCode(), new BlogRequestListner());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public class BlogRequestListner implements PendingRequestListener<GarsatixBlogResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideLoading();
        }

        @Override
        public void onRequestNotFound() {
            final BlogsRequest blogsRequest = new BlogsRequest();
            // ALWAYS_EXPIRED is the cache duration given to the spice manager.
            mUncachedSpiceManager.execute(blogsRequest, BlogFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new BlogRequestListner());
        }

        @Override
        public void onRequestSuccess(GarsatixBlogResponse garsatixBlogResponse) {
            hideLoading();
            // Stored before setData so a later save or click sees the same response the adapter
            // shows.
            mGarsatixBlogResponse = garsatixBlogResponse;
            mAdapter.setData(mGarsatixBlogResponse);
        }
    }
}
