/*
 * Shows a paged list of sponsored news and opens a detail screen for the tapped item. Pages are
 * fetched through the uncached RoboSpice manager under the fragment's hashCode as request key, so
 * a request still in flight is re-attached rather than repeated. Scrolling to the end requests the
 * next page with the current item count as offset. Each result is appended to mNews and the whole
 * list is handed to the adapter again. The loaded list survives recreation by being serialized
 * into the saved-state Bundle.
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
import it.garsatix.radiodeejay.spice.requests.SponsoredSectionRequest;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Section;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.SubSection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SponsoredSectionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	public static final String NEWS_KEY = "googleplay_key";
	private NewsAdapter mAdapter;
	/**
	 * Item count at which the last page request was fired. onScroll compares it with mNews.size()
	 * so that one offset is asked for only once while the list sits at its end.
	 */
	public int lastOffsetCalled = 0;

	/**
	 * Holds every loaded page in load order. The adapter is given this list, so a click position
	 * indexes it directly.
	 */
	public List< GarsatixNews > mNews;

	/**
	 * Does not start a request itself: addListenerIfPending attaches to a pending request with the
	 * same key, and if there is none, RoboSpice calls onRequestNotFound, which executes a new one.
	 */
	private void enqueNewsRequest () {

		showLoading ();
		mUncachedSpiceManager.addListenerIfPending( GarsatixNewsResponse.class , hashCode () , new NewsRequestListner () );
	}

	public static  SponsoredSectionFragment newInstance ( ) {

		/* Instantiate. */
		SponsoredSectionFragment f = new SponsoredSectionFragment ( );

		return f;
	}

	@Override
	public void onCreate ( Bundle savedInstanceState ) {

		super.onCreate ( savedInstanceState );
		mNews = new ArrayList<> ( );
		lastOffsetCalled = 0;
	}

	@Override
	public View onCreateView ( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState ) {

		GarsatixNewsResponse vResponse = null;
		View v = inflater.inflate ( R.layout.fragment_wh_news , null );
		initLoader ( v );
		ListView vList = (ListView) v.findViewById ( R.id.list );
		mAdapter = new NewsAdapter ( mContext );
		vList.setAdapter ( mAdapter );
		vList.setOnItemClickListener ( this );
		vList.setOnScrollListener ( new AbsListView.OnScrollListener () {

			@Override
			public void onScrollStateChanged ( AbsListView view , int scrollState ) {

			}

			@Override
			public void onScroll ( AbsListView view , int firstVisibleItem , int visibleItemCount , int totalItemCount ) {

				// Paging starts only once at least 10 rows exist and the last row is visible. For
				// example, with 10 rows, first visible 6 and 4 visible, 6 + 4 == 10, so a request
				// is made.
				if ( totalItemCount >= 10 && ( firstVisibleItem + visibleItemCount ) == totalItemCount ) {

					// onScroll fires repeatedly while the end is visible. After a page brings the
					// list to 10 items, the first hit sets the offset to 10, and later hits return
					// here until the list grows.
					if ( lastOffsetCalled == mNews.size () ) {

						return;
					}
					lastOffsetCalled = mNews.size ();
					enqueNewsRequest ();
				}
			}
		} );
		if ( savedInstanceState != null ) {
			/*Restore state. */
			vResponse = (GarsatixNewsResponse) savedInstanceState.getSerializable ( NEWS_KEY );
		}
		/* Check if the bundle exists. */
		if ( vResponse != null ) {
			mNews = vResponse.news;
			// One below the size, so the first scroll to the end differs from mNews.size() and
			// fetches the following page.
			lastOffsetCalled = mNews.size () - 1;
			mAdapter.setData ( mNews );
		} else {
			// No saved list, so the first page is loaded with offset 0 because mNews is still
			// empty.
			enqueNewsRequest ( );
		}

		return v;
	}

	@Override
	public void onItemClick ( AdapterView< ? > parent , View view , int position , long id ) {

		Intent i = new Intent ( mContext , PostDetailActivity.class );
		i.putExtra ( "key_post_id" , mNews.get ( position ).id );
		i.putExtra ( "key_post_is_film" , true );
		i.putExtra ( "key_post_is_list" , mNews.get ( position ).isListContentType () );
		i.putExtra ( "key_sender_section" , Section.WEB.getValue () );
		i.putExtra ( "key_sender_subsection" , SubSection.SPECIAL.getValue () );
		startActivity ( i );
	}

	@Override
	public void onSaveInstanceState ( Bundle outState ) {

		// An empty list is not saved, so the recreated fragment loads from scratch.
		if ( mNews != null && mNews.size () > 0 ) {
			/* Build a response with the data. */

			GarsatixNewsResponse vResponse = new GarsatixNewsResponse ( );
			/* Set the object. */
			vResponse.news = mNews;
			/* Save it. */
			outState.putSerializable ( NEWS_KEY , vResponse );
		}
		super.onSaveInstanceState ( outState );
	}

	@Override
	public void onStart () {

		super.onStart ();
	}

	/**
	 * Serves both as the pending-request listener and as the listener for the request it creates
	 * itself.
	 */
	private class NewsRequestListner implements PendingRequestListener< GarsatixNewsResponse > {

		@Override
		public void onRequestFailure ( SpiceException e ) {

			/* Hide the loading progress view. */
			hideLoading ();
			// One below the size, so the next scroll to the end asks for the failed page again.
			lastOffsetCalled = mNews.size () - 1;
		}

		@Override
		public void onRequestNotFound () {
			// The offset is the number of items already held, so the server returns the items
			// after them.
			SponsoredSectionRequest vRequest = new SponsoredSectionRequest ( mNews.size () , true );
			// ALWAYS_EXPIRED forces a network fetch. The same hashCode key lets a later
			// addListenerIfPending find this request.
			mUncachedSpiceManager.execute ( vRequest , SponsoredSectionFragment.this.hashCode () , DurationInMillis.ALWAYS_EXPIRED , new NewsRequestListner () );
		}

		@Override
		public void onRequestSuccess ( GarsatixNewsResponse response ) {

			/* Hide the loading progress view. */
			hideLoading ();
			mNews.addAll ( response.news );

			/* DELTA - GESTIONE TIMESTAMP */
			String lastNewsTimeStamp = null;
			// Scans from the start of the whole list, so the timestamp comes from the
			// earliest-loaded item with a non-empty date, not from the new page.
			Iterator< GarsatixNews > it = mNews.iterator ();
			while ( it.hasNext () ) {
				GarsatixNews current = it.next ();
				if ( !TextUtils.isEmpty ( current.date ) ) {
					lastNewsTimeStamp = current.date;
					break;
				}
			}

			// todo controllare se va verificata la risposta della request, cioè se restituisce i post.
			if ( mNews.size () > 0 && lastNewsTimeStamp != null ) {
				//Save the last timestamp.
				GarsatixApplication garsatixApp = (GarsatixApplication) getActivity ().getApplication ();
				garsatixApp.setLastNewsTimestamp ( getActivity ().getApplicationContext () , lastNewsTimeStamp );
			}
			/* DELTA  - GESTIONE TIMESTAMP */

			mAdapter.setData ( mNews );
		}
	}

	@Override
	public void trackFragmentOpened () {

		if ( mContext != null ) {
			// Records the section opening both in WebTrekk and in Krux, the latter with the
			// section page type.
			WebTrekkUtils.trackAction ( mContext , WebTrekkUtils.getAperturaSottoSezione ( mContext , Section.WEB.getValue () , SubSection.SPECIAL.getValue () ) );
			KruxUtils.trackSectionOpenTask ( mContext , "http://www.station.example/news/" , KruxUtils.PageTypeHomePage );
		} else {
			// Without a context nothing is tracked now, and the flag is set instead.
			trackOpened = true;
		}
	}
}
