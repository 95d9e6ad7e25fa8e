/*
 * Shows one radio program's detail screen: a header with image, title and speakers, a day-by-day
 * pager of archived episodes, an options popup for favourites and sharing, and an info button.
 * Each factory puts one kind of source object into the arguments: an on-demand item with its URL,
 * a schedule entry, a favourite or an on-air response. onCreate reads them back into fields that
 * later lookups check in fixed precedence orders. onCreateView requests the program detail; its
 * success fills the header and calls updatePagerData, which loads one month of days into
 * ProgramDetailsAdapter. Paging to either end of the loaded days loads the adjacent month,
 * widening the range held between mCalendarDatePast and mCalendarDateFuture. Every enque method
 * first joins a pending RoboSpice request under the fragment's hash code, and a new request with
 * an always-expired cache duration is started only from onRequestNotFound.
 */
package it.garsatix.radiodeejay.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.ProgramCalendarActivity;
import it.garsatix.radiodeejay.activities.ProgramDetailActivity;
import it.garsatix.radiodeejay.activities.ProgramInfoActivity;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixFavProgramRefreshEvent;
import it.garsatix.radiodeejay.fragments.adv.DetailAdvGoogleFragment;
import it.garsatix.radiodeejay.fragments.adv.DetailAdvMastHeadWebFragment;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixArchiveOnDemandDay;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPodcast;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.FavProgramDetail;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramCalendarResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.pager.HeightWrappingViewPager;
import it.garsatix.radiodeejay.picasso.GarsatixPicassoProvider;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.requests.ProgramDetailsCalendarPrivider;
import it.garsatix.radiodeejay.spice.requests.BaseAdvSpiceRequest;
import it.garsatix.radiodeejay.spice.requests.FavAudioRequest;
import it.garsatix.radiodeejay.spice.requests.FavDetailProgramRequest;
import it.garsatix.radiodeejay.spice.requests.ProgramDetailRequest;
import it.garsatix.radiodeejay.spice.requests.SetPreferenceDeviceRequest;
import it.garsatix.radiodeejay.utils.DateUtilities;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.synesthesia.handroix.utils.HdxUiUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.client.Response;

public class ProgramDetailFragment extends BaseFragment {

	/**
	 * On-demand source from the arguments. The same factory also sets mProgramUrl, so the two are
	 * read together when saving or playing.
	 */
	private GarsatixOnDemand mGarsatixOnDemand;
	/**
	 * Page URL supplied with an on-demand source; togglePlayReloaded copies it onto the response
	 * only when the on-demand item is the chosen source.
	 */
	private String mProgramUrl;

	private GarsatixOnAirProgramResponse mGarsatixOnAirProgramResponse;

	/**
	 * Latest detail delivered to ProgramDetailListener. It stays null until the first successful
	 * load; the calendar icon, playback, the popups and updatePagerData all read it.
	 */
	private GarsatixProgramDetailResponse mGarsatixProgramDetailResponse;

	private GarsatixPalinsestoProgram mGarsatixPalinsestoProgram;

	/**
	 * Favourite the screen was opened with, or the stored record found by
	 * GetFavProgramRequestListener, which overwrites it. REM_FROM_FAV_PROGRAM removes whatever
	 * object this holds.
	 */
	private FavProgram mFavProgram;

	/**
	 * Saved podcast record found by GetFavAudioRequestListener; REM_FROM_FAV_GENERIC removes it.
	 */
	private FavAudio mFavAudio;
	private FavAudio mFavAudioReloadedProgram;

	/**
	 * Entry set that ShareUtilities.buildPopUpWithOptionType adds to a popup. Each lookup listener
	 * sets it just before building its popup.
	 */
	private OptionsAdapter.OptionType mOptionType;

	/**
	 * Podcast the latest podcast popup was built for; that popup's click handler reads this field
	 * rather than the listener's own copy.
	 */
	private GarsatixPodcast mGarsatixPodcast;

	private HeightWrappingViewPager mPager;
	/**
	 * Kept in a field so updatePagerData can call onPageSelected directly when a new pager starts
	 * on page 0.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener;

	/**
	 * Day currently shown. The factories, onActivityResult, each detail load and each page change
	 * overwrite it; the detail request, the calendar activity and the saved favourites read it.
	 */
	private Date mCalendarDate;
	/**
	 * mCalendarDateFuture and mCalendarDatePast bound the months already requested for the pager.
	 * Both start on the first requested day and move by one month each time the pager reaches its
	 * matching end.
	 */
	private Date mCalendarDateFuture;
	private Date mCalendarDatePast;

	private PlayInfo mPlayInfo;

	/**
	 * When true, togglePlayReloaded only toggles the player instead of starting the reloaded
	 * episode.
	 */
	private boolean playerFocus;

	/**
	 * Header image size in pixels, set in onCreateView: screen width less the standard padding on
	 * both sides, with the height kept at the 800:418 ratio.
	 */
	int mProgrammaImageWidth;
	int mProgrammaImageHeight;
	View mPlaylistHeader;
	View mPodcastHeader;
	LinearLayout mPodcastContainer;
	LinearLayout mPlaylistContainer;
	LinearLayout mAdvMastheadContainer;
	LinearLayout mAdvBigRectangleContainer;
	ImageView mIvProgramma;
    ImageView mPlayBtn;
	TextView mProgrammaDate;
	TextView mProgrammaTitle;
	TextView mProgrammaSpeaker;
	TextView mCalendarDay;
	ScrollView mScrollview;

	/**
	 * Set when the previous-day button is pressed on the first page. The next calendar result then
	 * steps the pager one page back and clears the flag.
	 */
	boolean scrollBack = false;

	/**
	 * Pattern for the label over the pager, shown upper-cased: full weekday, two-digit day, full
	 * month name and four-digit year.
	 */
	private static final String calendarDateFormat = "EEEE dd MMMM yyyy";
    /**
     * Provider from the latest updatePagerData call; each call replaces it with a new one.
     */
    ProgramDetailsCalendarPrivider programDetailsCalendarPrivider;

	/**
	 * Argument keys for the factories. KEY_DATE is read instead from the calendar activity's
	 * result Intent in onActivityResult.
	 */
	public static final String KEY_GARSATIX_ON_DEMAND = "key_garsatix_on_demand";
	public static final String KEY_GARSATIX_PROGRAM_URL = "key_garsatix_program_url";
	public static final String KEY_DATE = "key_date";
    public static final String KEY_FAV_PROGRAM = "key_fav_program";
    public static final String KEY_PALINSESTO_PROGRAM = "key_palinsesto_program";
    public static final String KEY_ON_AIR_PROGRAM = "key_onair_program";

    /**
     * Options button last tapped. Both popups anchor on it, and they appear only after their
     * lookups return.
     */
    View tappedItemView;
    // One listener for the favourite lookup, so the taps made while it runs show one popup
    private GetFavProgramRequestListener mFavProgramRequestListener;
	
	/**
	 * Passes a null date, so onCreateView falls back to the current date and sends the search-back
	 * flag.
	 */
	public static ProgramDetailFragment newInstance(GarsatixOnDemand garsatixOnDemand, String programUrl) {
		return newInstance(garsatixOnDemand, programUrl, null);
	}

    /**
     * Builds a fragment for an on-demand program. A non-null date must be in yyyyMMdd form. It is
     * set on the field, not in the Bundle, so only this instance starts on that day; an instance
     * rebuilt from its arguments alone starts from the current date.
     */
    public static ProgramDetailFragment newInstance(GarsatixOnDemand garsatixOnDemand, String programUrl, String date) {
        ProgramDetailFragment f = new ProgramDetailFragment();

        Bundle b = new Bundle();
        b.putSerializable(KEY_GARSATIX_ON_DEMAND, garsatixOnDemand);
        b.putString(KEY_GARSATIX_PROGRAM_URL, programUrl);
        f.setArguments(b);
        if (date != null) {
        	f.mCalendarDate = DateUtilities.convertStringToDate(date, "yyyyMMdd");
        }
        return f;
    }



    /**
     * Builds a fragment for a schedule entry. No date is set, so it opens on the current date with
     * the search-back flag.
     */
    public static ProgramDetailFragment newInstance(GarsatixPalinsestoProgram garsatixPalinsestoProgram) {
        ProgramDetailFragment f = new ProgramDetailFragment();

        Bundle b = new Bundle();
        b.putSerializable(KEY_PALINSESTO_PROGRAM, garsatixPalinsestoProgram);
        f.setArguments(b);
        return f;
    }

    /**
     * Same schedule source, but starting on date, parsed as yyyyMMdd and set on the field like the
     * on-demand factory does.
     */
    public static ProgramDetailFragment newInstance(GarsatixPalinsestoProgram garsatixPalinsestoProgram, String date) {
        ProgramDetailFragment f = newInstance(garsatixPalinsestoProgram);
        f.mCalendarDate = DateUtilities.convertStringToDate(date, "yyyyMMdd");
        return f;
    }

    /**
     * Builds a fragment for a saved favourite. The popup's remove entry works on this object until
     * a favourite lookup replaces it.
     */
    public static ProgramDetailFragment newInstance(FavProgram favProgram) {
        ProgramDetailFragment f = new ProgramDetailFragment();

        Bundle b = new Bundle();
        b.putSerializable(KEY_FAV_PROGRAM, favProgram);
        f.setArguments(b);
        return f;
    }

    /**
     * Builds a fragment for the program now on air; its id, name, images and speakers take first
     * place in most precedence chains.
     */
    public static ProgramDetailFragment newInstance(GarsatixOnAirProgramResponse garsatixOnAirProgramResponse) {
        ProgramDetailFragment f = new ProgramDetailFragment();

        Bundle b = new Bundle();
        b.putSerializable(KEY_ON_AIR_PROGRAM, garsatixOnAirProgramResponse);
        f.setArguments(b);
        return f;
    }
    
    /**
     * Reads every source key. Keys a factory did not set leave their fields null, and each factory
     * sets one source object, which the precedence chains below rely on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	mGarsatixPalinsestoProgram = (GarsatixPalinsestoProgram) getArguments().getSerializable(KEY_PALINSESTO_PROGRAM);
            mGarsatixOnDemand = (GarsatixOnDemand) getArguments().getSerializable(KEY_GARSATIX_ON_DEMAND);
            mProgramUrl = getArguments().getString(KEY_GARSATIX_PROGRAM_URL);
            mFavProgram = (FavProgram) getArguments().getSerializable(KEY_FAV_PROGRAM);
            mGarsatixOnAirProgramResponse = (GarsatixOnAirProgramResponse) getArguments().getSerializable(KEY_ON_AIR_PROGRAM);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_program_detail, null);
    	
    	initLoader(view);
    	// A preset date is requested as given. Otherwise the current date is used, and searchBack
    	// true is passed through to ProgramDetailRequest.
    	if (mCalendarDate != null) {
    		enqueProgramDetailRequest(false);
    	} else {
    		mCalendarDate = new Date();
    		enqueProgramDetailRequest(true);
    	}

        // Both month bounds start on the requested day. onRequestSuccess later replaces
        // mCalendarDate with the response's date but leaves these bounds unchanged.
        mCalendarDateFuture = mCalendarDate;
        mCalendarDatePast = mCalendarDate;
        
    	// Example: a 1080 px screen with 20 px padding gives a width of 1040 and a height of 418 ×
    	// 1040 / 800 = 543.4, which the int cast turns into 543.
    	mProgrammaImageWidth = HdxUiUtility.getScreenWidth(mContext) - mContext.getResources().getDimensionPixelSize(R.dimen.standardPadding) * 2;
    	mProgrammaImageHeight = (int) (418 * ((double)mProgrammaImageWidth / 800));
        mPager = (HeightWrappingViewPager) view.findViewById(R.id.details_pager);
        mPager.setOnPageChangeListener(mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				// Every page change, by swipe, button or setCurrentItem, reads the selected day
				// back from the adapter's sorted keys and relabels it.
				mCalendarDate = ((ProgramDetailsAdapter) mPager.getAdapter()).getCurrentItemDate(position);
				mCalendarDay.setText(DateUtilities.convertDateToString(mCalendarDate, calendarDateFormat).toUpperCase());

				// The next button is disabled and dimmed to half alpha on the last page, the
				// previous button on the first. Example: with 30 loaded days, position 29 disables
				// next and position 0 disables previous.
				getView().findViewById(R.id.next_day_btn).setEnabled(position < mPager.getAdapter().getCount() - 1);
				getView().findViewById(R.id.next_day_btn).setAlpha(position < mPager.getAdapter().getCount() - 1 ? 1f : .5f);

				getView().findViewById(R.id.prev_day_btn).setEnabled(position > 0);
				getView().findViewById(R.id.prev_day_btn).setAlpha(position > 0 ? 1f : .5f);

				// Reaching either end loads the neighbouring month. An adapter holding a single
				// day hits both branches at once.
				if (position == mPager.getAdapter().getCount() - 1) {
					searchDataForNextMonth();
				}
				if (position == 0) {
					searchDataForPrevMonth();
				}

                // getItem returns the adapter's cached page for the current day, so this notifies
                // the same fragment the pager shows. The call runs 200 ms after selection on a
                // Handler of the thread that delivered the page change.
                final ProgramRelatedProgramFragment fragment = (ProgramRelatedProgramFragment) ((ProgramDetailsAdapter) mPager.getAdapter()).getItem(mPager.getCurrentItem());
                if (fragment != null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fragment.shownInPager();
                        }
                    }, 200l);
                }

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});


        mIvProgramma = (ImageView) view.findViewById(R.id.ivProgramma);
    	// The image view takes the computed size so Picasso's resize and centerCrop fill it
    	// exactly.
    	mIvProgramma.getLayoutParams().height = mProgrammaImageHeight;
    	mIvProgramma.getLayoutParams().width = mProgrammaImageWidth;
    	mProgrammaTitle = (TextView) view.findViewById(R.id.programma_title);
    	mProgrammaDate = (TextView) view.findViewById(R.id.programma_date);
    	mProgrammaSpeaker = (TextView) view.findViewById(R.id.programma_speaker);
    	mCalendarDay = (TextView) view.findViewById(R.id.calendarDay);
    	view.findViewById(R.id.calendarIcon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				// The calendar opens only once a detail is loaded. It receives the current day and
				// the response's on-demand item, and its answer comes back to onActivityResult
				// under request code 1983.
				if (mGarsatixProgramDetailResponse != null) {
					Intent i = new Intent(mContext, ProgramCalendarActivity.class);
					i.putExtra("garsatix_date", mCalendarDate);
					i.putExtra("garsatix_on_demand", mGarsatixProgramDetailResponse.garsatixOnDemand);
					startActivityForResult(i, 1983);
				}
			}
		});

    	view.findViewById(R.id.next_day_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				goToNextDay();
			}
		});
		
		view.findViewById(R.id.prev_day_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				goToPrevDay();
			}
		});
		
		// Hidden until a calendar result gives the day label and arrows something to show;
		// updatePagerData makes it visible.
		view.findViewById(R.id.calendarContainer).setVisibility(View.GONE);
        view.findViewById(R.id.iv_option_programma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read at each tap, but enqueGetFavProgramRequestForDialog uses it only
                // when it creates its listener, which happens on the first tap.
                String currentProgramId = getProgramId();
                tappedItemView = v;
                enqueGetFavProgramRequestForDialog(currentProgramId);
            }
        });

        view.findViewById(R.id.iv_option_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The info screen is started before tracking. Any exception in this block is
                // swallowed, including a failed cast of the host to ProgramDetailActivity or a
                // detail response that is still null when tracking reads its id.
                try {
                    Intent intent = new Intent(getActivity(), ProgramInfoActivity.class);
                    intent.putExtra("key_info", getProgramInfo());
                    getActivity().startActivity(intent);

                    WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaInfo(mContext
                            ,
                            ((ProgramDetailActivity) getActivity()).sectionSender,
                            ((ProgramDetailActivity) getActivity()).subSectionSender, WebTrekkUtils.Type.PROGRAMMA.getValue(), mGarsatixProgramDetailResponse.id));
                }catch (Exception e){}
            }
        });
        // The masthead container is filled or hidden on each successful detail load.
        mAdvMastheadContainer = (LinearLayout) view.findViewById(R.id.advMastheadContainer);
        mAdvBigRectangleContainer = (LinearLayout) view.findViewById(R.id.advBigRectangleContainer);
    	mScrollview = (ScrollView) view.findViewById(R.id.scrollview);
    	
    	return view;
    }

	@Override
	public void onResume() {
		super.onResume();
		PlayerController.getInfo(mContext);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the calendar's request code 1983 with result code 1 is handled. The picked day
		// arrives under KEY_DATE as yyyyMMdd and is loaded without the search-back flag.
		if (requestCode == 1983 && resultCode == 1) {
			mCalendarDate = DateUtilities.convertStringToDate(data.getStringExtra(KEY_DATE), "yyyyMMdd");
			enqueProgramDetailRequest(false);
		}
	}
    
    private void enqueProgramDetailRequest(boolean searchBack) {
    	// Shows the loader, then joins any pending detail request under this fragment's hash code.
    	// If none is running, ProgramDetailListener.onRequestNotFound starts one.
    	showLoading();
    	mUncachedSpiceManager.addListenerIfPending(GarsatixProgramDetailResponse.class, hashCode(), new ProgramDetailListener(searchBack));
    }

	private void enqueSetPreferenceDeviceRequest(String id, String programName, Boolean pref) {
		// Reports a favourite change through SetPreferenceDeviceRequest, with pref TRUE on save
		// and FALSE on removal, joining a pending one first.
		mUncachedSpiceManager.addListenerIfPending(Response.class, hashCode(), new SetPreferenceDeviceListener(id, programName, pref));
	}
    
    private void enqueGetFavProgramRequestForDialog(String programId) {
    	// Created once. Later taps reuse this listener, so the programId passed on those taps is
    	// not used; the id captured on the first tap stays.
    	if (mFavProgramRequestListener == null)
    		mFavProgramRequestListener = new GetFavProgramRequestListener(programId);
    	mUncachedSpiceManager.addListenerIfPending(FavProgramDetail.class, hashCode(), mFavProgramRequestListener);
    }
    
    private void enqueGetFavAudioRequestForDialog(GarsatixPodcast garsatixPodcast) {
    	// Checks whether a podcast is saved for later; GetFavAudioRequestListener then shows the
    	// podcast popup.
    	mUncachedSpiceManager.addListenerIfPending(FavAudio.class, hashCode(), new GetFavAudioRequestListener(garsatixPodcast));
    }

    /**
     * Handles the detail request. The same class serves both the join attempt and the newly
     * executed request, and it carries searchBack over to the new one.
     */
    private class ProgramDetailListener implements PendingRequestListener<GarsatixProgramDetailResponse> {

		boolean searchBack;

		public ProgramDetailListener(boolean searchBack) {
			this.searchBack = searchBack;
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// A failure only hides the loader, so the header and pager keep whatever they showed
			// before.
			hideLoading();
		}

		@Override
		public void onRequestNotFound() {
			// Built from the current program id and mCalendarDate, so callers must set the date
			// before they enqueue.
			ProgramDetailRequest programDetailRequest = new ProgramDetailRequest(getProgramId(), mGarsatixOnDemand, mCalendarDate, searchBack);
	    	mUncachedSpiceManager.execute(programDetailRequest, hashCode(),
			DurationInMillis.ALWAYS_EXPIRED, new ProgramDetailListener(searchBack));
		}

		@Override
		public void onRequestSuccess(GarsatixProgramDetailResponse detailResponse) {
			hideLoading();
			// A non-null response fills the whole screen and loads the pager. A null response
			// falls back to a header built from the source object and loads no pager.
			if (detailResponse != null) {
                mGarsatixProgramDetailResponse = detailResponse;
                mProgrammaDate.setVisibility(View.GONE);
                // The response's date, in yyyyMMdd form, becomes the selected day and picks the
                // month the pager loads.
                mCalendarDate = DateUtilities.convertStringToDate(mGarsatixProgramDetailResponse.date, "yyyyMMdd");
                updatePagerData(mCalendarDate);
                mProgrammaSpeaker.setText(detailResponse.getSpeakersAsString());
                mProgrammaTitle.setText(detailResponse.title.toUpperCase());
		        GarsatixPicassoProvider.getPicasso(mContext)
                        .load(detailResponse.imageUrlDetail)
                        .resize(mProgrammaImageWidth, mProgrammaImageHeight)
                        .centerCrop().into(mIvProgramma);
		         
                // A non-empty masthead snippet gets a fresh FrameLayout with a generated id to
                // host a child fragment, because replace needs a container id. The container is
                // cleared first so repeated loads do not stack ads. Markup recognised as Google
                // advertising gets the Google fragment; anything else gets the web fragment.
                if (!TextUtils.isEmpty(detailResponse.htmlAdvMastHead)) {
                    mAdvMastheadContainer.removeAllViews();
                    mAdvMastheadContainer.setVisibility(View.VISIBLE);
                    FrameLayout v = new FrameLayout(mContext);
                    v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    v.setId(GarsatixApplication.getInstance().generateViewId());
                    mAdvMastheadContainer.addView(v, 0);
                    if (BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(detailResponse.htmlAdvMastHead)) {
                        getChildFragmentManager()
                                .beginTransaction()
                                .replace(v
                                                .getId(), DetailAdvGoogleFragment.newInstance(detailResponse.htmlAdvMastHead)
                                )
                                .commit();
                    } else {
                        getChildFragmentManager()
                                .beginTransaction()
                                .replace(v
                                                .getId(), DetailAdvMastHeadWebFragment.newInstance(detailResponse.htmlAdvMastHead)
                                )
                                .commit();
                    }
                } else {
                    mAdvMastheadContainer.setVisibility(View.GONE);
                }
                // Returns the page to the top after every loaded detail.
                mScrollview.scrollTo(0, 0);
            } else if (mGarsatixPalinsestoProgram != null || mFavProgram != null || mGarsatixOnAirProgramResponse != null){
				String title = "";
				String speakers = "";
				String url = "";

                if (mGarsatixOnAirProgramResponse != null) {
                    title = mGarsatixOnAirProgramResponse.program.name;
                    url = Utilities.getProgrammaImageForOnAir(mGarsatixOnAirProgramResponse.program.images);
                    speakers = Utilities.serializeListOfSpeakers(mGarsatixOnAirProgramResponse.speakers);
                } else if (mFavProgram != null) {
                    title = mFavProgram.title;
                    url = Utilities.getProgrammaImageForOnAir(mFavProgram.images);
                } else {
                    title = mGarsatixPalinsestoProgram.title;
                    url = Utilities.getProgrammaImageForOnAir(mGarsatixPalinsestoProgram.images);
                    speakers = Utilities.serializeListOfSpeakers(mGarsatixPalinsestoProgram.speakers);
                }

                mProgrammaTitle.setText(title.toUpperCase());
                mProgrammaSpeaker.setText(speakers);
                // The date line is shown but empty in the fallback; the next successful load hides
                // it again.
                mProgrammaDate.setText("");
				mProgrammaDate.setVisibility(View.VISIBLE);
                GarsatixPicassoProvider.getPicasso(mContext)
                        .load(url)
                        .resize(mProgrammaImageWidth, mProgrammaImageHeight)
                        .centerCrop().into(mIvProgramma);
			}
		}
	}

    /**
     * Plays the day's reloaded episode, or only toggles the player when playerFocus is set.
     * Without a loaded detail nothing happens, and without a reloaded episode a toast says it is
     * not available.
     */
    private void togglePlayReloaded() {
        if (mGarsatixProgramDetailResponse == null)
            return;
        if(!playerFocus) {
            if (mGarsatixProgramDetailResponse.reloaded == null) {
                Toast.makeText(mContext, "Puntata non disponibile", Toast.LENGTH_SHORT).show();
                return;
            }
            // Page URL by source precedence: schedule entry, then on-air, then on-demand. A
            // favourite source leaves it empty. It is stored on the response, and COPY_LINK later
            // copies that value.
            String programURL = "";
            if (mGarsatixPalinsestoProgram != null)
                programURL = mGarsatixPalinsestoProgram.url;
            else if (mGarsatixOnAirProgramResponse != null)
                programURL = mGarsatixOnAirProgramResponse.program.url;
            else if (mGarsatixOnDemand != null)
                programURL = mProgramUrl;
            mGarsatixProgramDetailResponse.programUrl = programURL;
            // The player receives a single URL at index 0.
            PlayInfo playInfo = new PlayInfo();
            playInfo.type = PlayInfo.PlayInfoType.RELOADED;
            playInfo.section = "sezione=programma";
            String[] urls = new String[1];
            urls[0] = mGarsatixProgramDetailResponse.reloaded.file;
            playInfo.urls = urls;
            // Overwrites the response's date, which held yyyyMMdd, with the selected day as
            // dd/MM/yyyy before the response goes to the player as its data.
            mGarsatixProgramDetailResponse.date = DateUtilities.convertDateToString(mCalendarDate, "dd/MM/yyyy");
            playInfo.urlIndex = 0;

            playInfo.data = mGarsatixProgramDetailResponse;

            PlayerWebTrekk trekk = new PlayerWebTrekk();
            // Tracking values come from the host activity, so playback requires this fragment to
            // sit in a ProgramDetailActivity.
            trekk.section = ((ProgramDetailActivity)getActivity()).sectionSender;
            trekk.subSection = ((ProgramDetailActivity)getActivity()).subSectionSender;
            trekk.audio = WebTrekkUtils.Audio.PUNTATA.getValue();
            trekk.id = mGarsatixProgramDetailResponse.reloaded.id;
            playInfo.playerWebTrekk = trekk;

            PlayerController.playNewStream(mContext, playInfo);
        }else {
            PlayerController.togglePlay(mContext);
        }
    }

	/**
	 * Plays podcast number index of the loaded detail; index must lie within its podcasts list.
	 * The player gets a copy of the response holding only that podcast, while the date rewrite
	 * still lands on the original.
	 */
	private void startPlayPodcast(int index) {
		PlayInfo playInfo = new PlayInfo();
		playInfo.type = PlayInfo.PlayInfoType.PODCAST;
		playInfo.section = "sezione=programma";
		String[] urls = new String[1];
		urls[0] = mGarsatixProgramDetailResponse.podcasts.get(index).file;
		playInfo.urls = urls;
		mGarsatixProgramDetailResponse.date = DateUtilities.convertDateToString(mCalendarDate, "dd/MM/yyyy");
		playInfo.urlIndex = 0;
		List<GarsatixPodcast> podcasts = new ArrayList<GarsatixPodcast>();
		podcasts.add(mGarsatixProgramDetailResponse.podcasts.get(index));
		GarsatixProgramDetailResponse programDetailResponse = new GarsatixProgramDetailResponse(mGarsatixProgramDetailResponse);
		// Reassigning podcasts on the copy leaves the original's field pointing at the full list,
		// so the page keeps every podcast.
		programDetailResponse.podcasts = podcasts;
		playInfo.data = programDetailResponse;

		PlayerWebTrekk trekk = new PlayerWebTrekk();
		trekk.section = ((ProgramDetailActivity)getActivity()).sectionSender;
		trekk.subSection = ((ProgramDetailActivity)getActivity()).subSectionSender;
		trekk.audio = WebTrekkUtils.Audio.PODCAST.getValue();
		trekk.id = mGarsatixProgramDetailResponse.podcasts.get(index).id;
		playInfo.playerWebTrekk = trekk;

		PlayerController.playNewStream(mContext, playInfo);
	}
	
	/**
	 * Looks up whether the current program is a saved favourite. On success it builds the options
	 * popup from the answer.
	 */
	private class GetFavProgramRequestListener implements PendingRequestListener<FavProgramDetail> {

		private String programId;

		public GetFavProgramRequestListener(String programId) {
			this.programId = programId;
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {

		}

		@Override
		public void onRequestNotFound() {
			// The reloaded episode's id is sent when one is loaded; otherwise an empty string is
			// sent.
			String reloadedId = "";
			if (mGarsatixProgramDetailResponse != null && mGarsatixProgramDetailResponse.reloaded != null)
				reloadedId = mGarsatixProgramDetailResponse.reloaded.id;
			FavDetailProgramRequest r = new FavDetailProgramRequest(programId, reloadedId);
	    	// Uses the fragment's hash code, the same key addListenerIfPending received, and
	    	// passes this listener itself, so the reused listener also receives the new request's
	    	// result.
	    	mUncachedSpiceManager.execute(r, ProgramDetailFragment.this.hashCode(),
			DurationInMillis.ALWAYS_EXPIRED, this);
		}

		@Override
		public void onRequestSuccess(FavProgramDetail result) {
            // Starts from the CUSTOM entries. Sharing entries are added only when a reloaded
            // episode exists, followed by exactly one favourite entry, remove or save, appended
            // last because the menu size is passed as its order.
            mOptionType = OptionsAdapter.OptionType.CUSTOM;
            final PopupMenu popup = new PopupMenu(mContext, tappedItemView);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    FavProgram favProgramToSave = null;
                    String trackId = "";
                    // A click is handled in three passes over the same item type: first saving,
                    // removing, copying, email and WhatsApp; then Facebook, Messenger and SMS
                    // sharing; then tracking of those three shares.
                    OptionItemType typeEnum = OptionItemType.itemType(item.getItemId());

                    switch (typeEnum) {
                        case SHARE_FACEBOOK:
                            break;
                        case SHARE_SMS:
                            break;
                        case ADD_TO_FAV_PROGRAM:
                            // Precedence is schedule entry, then on-air, then on-demand, then the
                            // favourite the detail was opened with.
                            if (mGarsatixPalinsestoProgram != null) {
                                favProgramToSave = FavProgram.newInstance(mGarsatixPalinsestoProgram.id, mGarsatixPalinsestoProgram.title, mGarsatixPalinsestoProgram.images, mGarsatixPalinsestoProgram.url);
                            } else if (mGarsatixOnAirProgramResponse != null) {
                                favProgramToSave = FavProgram.newInstance(mGarsatixOnAirProgramResponse.program.id, mGarsatixOnAirProgramResponse.program.name, mGarsatixOnAirProgramResponse.program.images, mGarsatixOnAirProgramResponse.program.url);
                            } else if (mGarsatixOnDemand != null) {
                                favProgramToSave = FavProgram.newInstance(mGarsatixOnDemand.id, mGarsatixOnDemand.title, mGarsatixOnDemand.images, mProgramUrl);
                            } else if (mFavProgram != null) {
                                favProgramToSave = mFavProgram;
                            }
                            // The tracking id follows the same precedence as the saved favourite.
                            if (mGarsatixPalinsestoProgram != null) {
                                trackId = mGarsatixPalinsestoProgram.id;
                            } else if (mGarsatixOnAirProgramResponse != null) {
                                trackId = mGarsatixOnAirProgramResponse.program.id;
                            } else if (mGarsatixOnDemand != null) {
                                trackId = mGarsatixOnDemand.id;
                            } else if (mFavProgram != null) {
                                trackId = mFavProgram.id;
                            }
                            // Saves locally, reports the change with TRUE, confirms with a toast,
                            // tracks it, then posts a bus event so favourite lists can refresh.
                            GarsatixApplication.getInstance().getOrmHelper().addFavProgram(favProgramToSave);
                            enqueSetPreferenceDeviceRequest(favProgramToSave.id, favProgramToSave.title, Boolean.TRUE);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_fav), Toast.LENGTH_SHORT).show();
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSaveFavourite(mContext
                                    ,
                                    ((ProgramDetailActivity) getActivity()).sectionSender,
                                    ((ProgramDetailActivity) getActivity()).subSectionSender, WebTrekkUtils.Type.PROGRAMMA.getValue(), trackId));
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramRefreshEvent.newInstance());
                            break;
                        case REM_FROM_FAV_PROGRAM:
                            // Removes mFavProgram, which the lookup has just replaced with the
                            // stored record when the program was found saved.
                            GarsatixApplication.getInstance().getOrmHelper().removeFavProgram(mFavProgram);
                            enqueSetPreferenceDeviceRequest(mFavProgram.id, mFavProgram.title, Boolean.FALSE);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_fav), Toast.LENGTH_SHORT).show();
                            GarsatixBusProvider.getBus().post(OptionGarsatixFavProgramRefreshEvent.newInstance());
                            break;
                        case ADD_TO_FAV_RELOADED:
                            // Saves the reloaded episode for later listening, together with the
                            // selected day and the whole response.
                            FavAudio favAudio = FavAudio.newInstance(mGarsatixProgramDetailResponse.reloaded.id, mGarsatixProgramDetailResponse.title, mGarsatixProgramDetailResponse.reloaded.title, mGarsatixProgramDetailResponse.reloaded.file, mGarsatixProgramDetailResponse.reloaded.url, mCalendarDate, mGarsatixProgramDetailResponse, LayoutType.REAL_AUDIO_RELOADED);
                            GarsatixApplication.getInstance().getOrmHelper().addFavAudioReloded(favAudio);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_ascoltadopo), Toast.LENGTH_SHORT).show();
                            break;
                        case REM_FROM_FAV_RELOADED:
                            GarsatixApplication.getInstance().getOrmHelper().removeFavAudio(mFavAudioReloadedProgram);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_ascoltadopo), Toast.LENGTH_SHORT).show();
                            break;
                        case COPY_LINK:
                            // Copies the page URL that togglePlayReloaded stored on the response.
                            ShareUtilities.copyLink(mContext, mGarsatixProgramDetailResponse.programUrl);
                            break;
                        case EMAIL:
                            ShareUtilities.shareReloaded(mContext, mGarsatixProgramDetailResponse, typeEnum);
                            break;
                        case FACEBOOK_MESSENGER:
                            break;
                        case WHATSAPP:
                            ShareUtilities.shareReloaded(mContext, mGarsatixProgramDetailResponse, typeEnum);
                            break;
                        default:
                            break;
                    }
                    // Facebook, Messenger and SMS sharing are handled only in this pass; the first
                    // pass skips them.
                    switch (OptionItemType.itemType(item.getItemId())) {
                        case SHARE_FACEBOOK:
                            ShareUtilities.shareReloadedOnFacebook(mContext, mGarsatixProgramDetailResponse);
                            break;
                        case FACEBOOK_MESSENGER:
                            ShareUtilities.shareReloadedOnFacebookMessenger(mContext, mGarsatixProgramDetailResponse);
                            break;
                        case SHARE_SMS:
                            ShareUtilities.shareReloaded(mContext, mGarsatixProgramDetailResponse, typeEnum);
                            break;
                        default:
                            break;
                    }
                    // Tracks the three share types, using an id chosen with the same precedence as
                    // saving.
                    switch (OptionItemType.itemType(item.getItemId())) {
                        case SHARE_FACEBOOK:
                        case FACEBOOK_MESSENGER:
                        case SHARE_SMS:
                            String id = "";
                            if (mGarsatixPalinsestoProgram != null) {
                                id = mGarsatixPalinsestoProgram.id;
                            } else if (mGarsatixOnAirProgramResponse != null) {
                                id = mGarsatixOnAirProgramResponse.program.id;
                            } else if (mGarsatixOnDemand != null) {
                                id = mGarsatixOnDemand.id;
                            } else if (mFavProgram != null) {
                                id = mFavProgram.id;
                            }
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext
                                    ,
                                    ((ProgramDetailActivity) getActivity()).sectionSender,
                                    ((ProgramDetailActivity) getActivity()).subSectionSender, WebTrekkUtils.Type.PROGRAMMA.getValue(), id));
                            break;
                        default:
                            break;
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
            ShareUtilities.buildPopUpWithOptionType(mOptionType, popup);
            // A found favourite replaces mFavProgram, so a later remove works on the stored
            // record.
            if (result != null && result.favProgram != null) {
                mFavProgram = result.favProgram;
                if (mGarsatixProgramDetailResponse != null && mGarsatixProgramDetailResponse.reloaded != null) {
                    ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_BASE, popup);
                    popup.getMenu().add(Menu.NONE, OptionItemType.typeId(OptionItemType.REM_FROM_FAV_PROGRAM), popup.getMenu().size(), R.string.lbl_remove_from_fav_program);
                } else {
                    popup.getMenu().add(Menu.NONE, OptionItemType.typeId(OptionItemType.REM_FROM_FAV_PROGRAM), popup.getMenu().size(), R.string.lbl_remove_from_fav_program);
                }
            } else {
                if (mGarsatixProgramDetailResponse != null && mGarsatixProgramDetailResponse.reloaded != null) {
                    ShareUtilities.buildPopUpWithOptionType(OptionsAdapter.OptionType.SHARE_BASE, popup);
                    popup.getMenu().add(Menu.NONE, OptionItemType.typeId(OptionItemType.ADD_TO_FAV_PROGRAM), popup.getMenu().size(), R.string.lbl_save_to_fav_program);
                } else {
                    popup.getMenu().add(Menu.NONE, OptionItemType.typeId(OptionItemType.ADD_TO_FAV_PROGRAM), popup.getMenu().size(), R.string.lbl_save_to_fav_program);
                }
            }
            popup.show();
		}

	}

	/**
	 * Podcast counterpart of the favourite lookup: checks whether the podcast is saved for later
	 * and shows its popup.
	 */
	private class GetFavAudioRequestListener implements PendingRequestListener<FavAudio> {

		private GarsatixPodcast garsatixPodcast;
		public GetFavAudioRequestListener(GarsatixPodcast garsatixPodcast) {
			this.garsatixPodcast = garsatixPodcast;
		}
		@Override
		public void onRequestNotFound() {
			FavAudioRequest r = new FavAudioRequest(garsatixPodcast.id);
	    	mUncachedSpiceManager.execute(r, hashCode(),
			DurationInMillis.ALWAYS_EXPIRED, new GetFavAudioRequestListener(garsatixPodcast));
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			
		}

		@Override
		public void onRequestSuccess(FavAudio favAudio) {
			// A found record selects the remove set and is kept for REM_FROM_FAV_GENERIC; null
			// selects the add set.
			if (favAudio != null) {
				mFavAudio = favAudio;
				mOptionType = OptionsAdapter.OptionType.SHARE_REMOVE_FROM_ASCOLTADOPO;
			} else {
				mOptionType = OptionsAdapter.OptionType.SHARE_ADD_TO_ASCOLTADOPO;
			}

            // Stored on the fragment because the click handler below reads the field.
            mGarsatixPodcast = garsatixPodcast;
            PopupMenu popup = new PopupMenu(mContext, tappedItemView);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Same three-pass shape as the program popup: saving and direct shares first,
                    // then the Facebook, SMS and Messenger shares, each with its own tracking
                    // call.
                    OptionItemType typeEnum = OptionItemType.itemType(item.getItemId());
                    switch (typeEnum) {
                        case SHARE_FACEBOOK:
                            break;
                        case SHARE_SMS:
                            break;
                        case ADD_TO_FAV_GENERIC:
                            GarsatixApplication.getInstance().getOrmHelper().addFavAudio(FavAudio.newInstance(mGarsatixPodcast.id, mGarsatixProgramDetailResponse.title, mGarsatixPodcast.title, mGarsatixPodcast.file, mGarsatixPodcast.url, mCalendarDate, mGarsatixProgramDetailResponse, LayoutType.REAL_AUDIO_PODCAST));
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_ascoltadopo), Toast.LENGTH_SHORT).show();
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getSaveFavourite(mContext
                                    ,
                                    ((ProgramDetailActivity) getActivity()).sectionSender,
                                    ((ProgramDetailActivity) getActivity()).subSectionSender, WebTrekkUtils.Audio.PODCAST.getValue(), mGarsatixPodcast.id));
                            break;
                        case REM_FROM_FAV_GENERIC:
                            GarsatixApplication.getInstance().getOrmHelper().removeFavAudio(mFavAudio);
                            Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_ascoltadopo), Toast.LENGTH_SHORT).show();
                            break;
                        case COPY_LINK:
                            ShareUtilities.copyLink(mContext, mGarsatixProgramDetailResponse.programUrl);
                            break;
                        case EMAIL:
                            ShareUtilities.sharePodcast(mContext, mGarsatixPodcast, mGarsatixProgramDetailResponse.title, mCalendarDate, typeEnum);
                            break;
                        case FACEBOOK_MESSENGER:
                            break;
                        case WHATSAPP:
                            ShareUtilities.sharePodcast(mContext, mGarsatixPodcast, mGarsatixProgramDetailResponse.title, mCalendarDate, typeEnum);
                            break;
                        default:
                            break;
                    }
                    switch (OptionItemType.itemType(item.getItemId())) {
                        case SHARE_FACEBOOK:
                            // The image for Facebook comes from the source object's image map, by
                            // precedence schedule entry, on-air, on-demand, favourite. With no map
                            // it stays null.
                            String imageToSHare = null;
                            HashMap<String, String> imageMap = null;
                            if (mGarsatixPalinsestoProgram != null) {
                                imageMap = mGarsatixPalinsestoProgram.images;
                            } else if (mGarsatixOnAirProgramResponse != null) {
                                imageMap = mGarsatixOnAirProgramResponse.program.images;
                            } else if (mGarsatixOnDemand != null) {
                                imageMap = mGarsatixOnDemand.images;
                            } else if (mFavProgram != null) {
                                imageMap = mFavProgram.images;
                            }
                            if (imageMap != null) {
                                imageToSHare = Utilities.getProgrammaImageForDetail(imageMap);
                            }
                            ShareUtilities.sharePodcastOnFacebook(mContext, mGarsatixPodcast, mGarsatixProgramDetailResponse.title, imageToSHare, mCalendarDate);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext
                                    ,
                                    ((ProgramDetailActivity) getActivity()).sectionSender,
                                    ((ProgramDetailActivity) getActivity()).subSectionSender, WebTrekkUtils.Audio.PODCAST.getValue(), mGarsatixPodcast.id));
                            break;
                        case SHARE_SMS:
                            ShareUtilities.sharePodcast(mContext, mGarsatixPodcast, mGarsatixProgramDetailResponse.title, mCalendarDate, typeEnum);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext
                                    ,
                                    ((ProgramDetailActivity) getActivity()).sectionSender,
                                    ((ProgramDetailActivity) getActivity()).subSectionSender, WebTrekkUtils.Audio.PODCAST.getValue(), mGarsatixPodcast.id));
                            break;
                        case ADD_TO_FAV_GENERIC:
                            break;
                        case REM_FROM_FAV_GENERIC:
                            break;
                        case COPY_LINK:
                            break;
                        case FACEBOOK_MESSENGER:
                            // Same image precedence as the Facebook share.
                            String imageToShareMessenger = null;
                            HashMap<String, String> imageMapMessenger = null;
                            if (mGarsatixPalinsestoProgram != null) {
                                imageMapMessenger = mGarsatixPalinsestoProgram.images;
                            } else if (mGarsatixOnAirProgramResponse != null) {
                                imageMapMessenger = mGarsatixOnAirProgramResponse.program.images;
                            } else if (mGarsatixOnDemand != null) {
                                imageMapMessenger = mGarsatixOnDemand.images;
                            } else if (mFavProgram != null) {
                                imageMapMessenger = mFavProgram.images;
                            }
                            if (imageMapMessenger != null) {
                                imageToShareMessenger = Utilities.getProgrammaImageForDetail(imageMapMessenger);
                            }
                            ShareUtilities.sharePodcastOnFacebookMessenger(mContext, mGarsatixPodcast, mGarsatixProgramDetailResponse.title, imageToShareMessenger, mCalendarDate);
                            WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext
                                    ,
                                    ((ProgramDetailActivity) getActivity()).sectionSender,
                                    ((ProgramDetailActivity) getActivity()).subSectionSender, WebTrekkUtils.Audio.PODCAST.getValue(), mGarsatixPodcast.id));
                            break;
                        case WHATSAPP:
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
			// Entries come only from mOptionType, unlike the program popup, which appends a
			// favourite entry.
			ShareUtilities.buildPopUpWithOptionType(mOptionType, popup);
			popup.show();
		}

		
	}
    
    /**
     * Reports a favourite change; it keeps the values so onRequestNotFound can build the request.
     */
    private class SetPreferenceDeviceListener implements PendingRequestListener<Response> {

        String mProgramId;
        String mProgramName;
        Boolean mSetPreference;


        public SetPreferenceDeviceListener(String programId, String programName, Boolean setPreference) {
            mProgramId = programId;
            mProgramName = programName;
            mSetPreference = setPreference;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Failures are only logged; the local favourite change stays in place.
            Log.d("PREFDEVICE", "Errore: " + spiceException.getMessage());
        }

        @Override
        public void onRequestNotFound() {
            SetPreferenceDeviceRequest prefRequest = new SetPreferenceDeviceRequest(mProgramId, mProgramName, mSetPreference);
            mUncachedSpiceManager.execute(prefRequest, hashCode(),
                    DurationInMillis.ALWAYS_EXPIRED, new SetPreferenceDeviceListener(mProgramId, mProgramName, mSetPreference));
        }

        @Override
        public void onRequestSuccess(Response response) {
        }
    }

    /**
     * Id precedence is on-air, favourite, on-demand, then schedule entry, unlike the
     * schedule-first order used when saving. The last branch assumes a schedule entry when no
     * other source is set.
     */
    private String getProgramId() {
        if (mGarsatixOnAirProgramResponse != null) {
            return mGarsatixOnAirProgramResponse.program.id;
        } else if (mFavProgram != null) {
            return mFavProgram.id;
        } else if (mGarsatixOnDemand != null) {
            return mGarsatixOnDemand.id;
        } else {
            return mGarsatixPalinsestoProgram.id;
        }
    }

    /**
     * Description precedence is on-air, on-demand, the loaded detail's on-demand item, then
     * schedule entry; a favourite source is answered by the loaded detail.
     */
    private String getProgramInfo() {
        if (mGarsatixOnAirProgramResponse != null) {
            return mGarsatixOnAirProgramResponse.program.description;
        } else if (mGarsatixOnDemand != null) {
            return mGarsatixOnDemand.description;
        } else if (mGarsatixProgramDetailResponse != null) {
            return mGarsatixProgramDetailResponse.garsatixOnDemand.description;
        } else {
            return mGarsatixPalinsestoProgram.description;
        }
    }

	/**
	 * Moves one page forward. On the last page it does nothing, because onPageSelected already
	 * requested the next month when that page was reached.
	 */
	private void goToNextDay() {

		int crrItem = mPager.getCurrentItem();
		if (crrItem < mPager.getAdapter().getCount() - 1) {
			mPager.setCurrentItem(crrItem + 1);
		}
	}
	/**
	 * On the first page it requests the previous month and sets scrollBack, so the pager steps
	 * back once that month arrives.
	 */
	private void goToPrevDay() {

		int crrItem = mPager.getCurrentItem();
		if (crrItem > 0) {
			mPager.setCurrentItem(crrItem - 1);
		} else {
			scrollBack = true;
			searchDataForPrevMonth();
		}
	}

    /**
     * Moves the past bound back one calendar month from its current day and loads that month.
     * Calendar clamps the day, so a bound on the 31st lands on the last day of a shorter previous
     * month, still inside it.
     */
    private void searchDataForPrevMonth() {
		Calendar now = Calendar.getInstance();
		now.setTime(mCalendarDatePast);
		now.add(Calendar.MONTH, -1);
		mCalendarDatePast = now.getTime();
		updatePagerData(mCalendarDatePast);
	}

	/**
	 * The future bound moves to the first day of the next month and still advances, but months
	 * that start after now are never requested.
	 */
	private void searchDataForNextMonth() {
		Calendar now = Calendar.getInstance();
        now.setTime(mCalendarDateFuture);
        // Setting day 1 before adding makes the bound the start of the next month, so the check
        // below loads that month once its first day is not after now.
        now.set(Calendar.DAY_OF_MONTH, 1);
        now.add(Calendar.MONTH, 1);
        mCalendarDateFuture = now.getTime();
		if (!mCalendarDateFuture.after(new Date())) {
			updatePagerData(mCalendarDateFuture);
		}
	}

	/**
	 * Requests the calendar of the month containing dateTarget. It needs
	 * mGarsatixProgramDetailResponse to be loaded.
	 */
	private void updatePagerData(Date dateTarget) {

		Calendar calendar = Calendar.getInstance();
		// The target date goes to the provider along with the loaded detail's on-demand item.
		calendar.setTime(dateTarget);
		programDetailsCalendarPrivider = new ProgramDetailsCalendarPrivider(getActivity(), new ProgramDetailsCalendarPrivider.ProgramDetailsCalendarProviderListener() {
			@Override
			public void onRequestSuccess(GarsatixProgramCalendarResponse programArchiveOnDemandResponse) {
				final List<String> sortedKeys = new ArrayList(programArchiveOnDemandResponse.calendarHashMap.keySet());
				Collections.sort(sortedKeys);

				PagerAdapter adapter;
				// The first result creates the adapter; later months are merged into the same one.
				boolean firstLoad = mPager.getAdapter() == null;
				if (firstLoad) {
					adapter = new ProgramDetailsAdapter(getChildFragmentManager(), mGarsatixProgramDetailResponse);
				} else {
					adapter = (ProgramDetailsAdapter) mPager.getAdapter();
				}
				((ProgramDetailsAdapter) adapter).appendNewData(programArchiveOnDemandResponse);
				// Setting the adapter again rebuilds the pages from the merged, re-sorted keys;
				// the current item is then chosen explicitly below.
				mPager.setAdapter(adapter);
                int positionOfDateInAdapter = ((ProgramDetailsAdapter) adapter).getPositionOfItemWithDate(mCalendarDate);
				//check if mCalendarDate is in the new set and go to the element
				mPager.setCurrentItem(positionOfDateInAdapter >= 0 ? positionOfDateInAdapter : adapter.getCount() -1);

				// Reads back the day actually selected, which differs from the old mCalendarDate
				// when the fallback picked the last day.
				mCalendarDate = ((ProgramDetailsAdapter) adapter).getCurrentItemDate(mPager.getCurrentItem());
				mCalendarDay.setText(DateUtilities.convertDateToString(mCalendarDate, calendarDateFormat).toUpperCase());
				getView().findViewById(R.id.calendarContainer).setVisibility(View.VISIBLE);
				// A new pager is already on page 0, so landing there selects no page by itself
				if (firstLoad && mPager.getCurrentItem() == 0) {
					mOnPageChangeListener.onPageSelected(0);
				}

				// After a previous-month load started from the first page, the pager steps one
				// page back, to the day before the old first one, when there is one.
				if (scrollBack) {
					scrollBack = false;
					if (mPager.getCurrentItem() > 0) {
						mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
					}
				}
			}
			
			@Override
			public void onRequestFailed() {
				
			}
		}, mUncachedSpiceManager, mGarsatixProgramDetailResponse.garsatixOnDemand, calendar);
		programDetailsCalendarPrivider.execute();
	}

    /**
     * Pages days by their yyyyMMdd keys. Fixed-width, zero-padded digits make string order the
     * same as date order, so a plain sort is chronological.
     */
    public class ProgramDetailsAdapter extends FragmentStatePagerAdapter {
		private GarsatixProgramDetailResponse programDetailResponse;
        private String dateFormatString = "yyyyMMdd";
        private List<String> sortedKeys;

        public ProgramDetailsAdapter(FragmentManager fragmentManager, GarsatixProgramDetailResponse programDetailResponse) {
			super(fragmentManager);
			// contentDictionary holds every loaded day by key. Each month is added with putAll, so
			// a key that arrives again overwrites its entry.
			this.contentDictionary = new HashMap<String, GarsatixArchiveOnDemandDay>();
			this.programDetailResponse = programDetailResponse;
			// Page cache by day key; a page is built once and then returned on every later request
			// for that day.
			fragments = new HashMap<String, ProgramRelatedProgramFragment>();
		}

		private HashMap<String, GarsatixArchiveOnDemandDay> contentDictionary;

        private HashMap<String, ProgramRelatedProgramFragment> fragments;

        /**
         * Merges one month and rebuilds the sorted key list. It must run before getCount, which
         * reads sortedKeys.
         */
        public void appendNewData(GarsatixProgramCalendarResponse programArchiveOnDemandResponse) {
            this.contentDictionary.putAll(programArchiveOnDemandResponse.calendarHashMap);
            sortedKeys = new ArrayList(contentDictionary.keySet());
            Collections.sort(sortedKeys);
            Log.i("SORT", "sort");
		}

		@Override
		public Fragment getItem(int position) {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormatString);
            Date currentDate = null;
            try {
                // An unparsable key leaves currentDate null, and the page is still built.
                currentDate = sdf.parse(sortedKeys.get(position));
            } catch (Exception e) {}
            // The page of a day is made once and kept, so the fragment told shownInPager is the one
            // the pager shows.
            if (!fragments.containsKey(sortedKeys.get(position))) {
                fragments.put(sortedKeys.get(position), ProgramRelatedProgramFragment.newInstance(this.contentDictionary.get(sortedKeys.get(position)), programDetailResponse, getProgramId(), currentDate));
            }
            return fragments.get(sortedKeys.get(position));
		}

		@Override
		public int getCount() {
			// Reads sortedKeys, which stays null until appendNewData has run.
			return sortedKeys.size();
		}

        public String getCurrentItemKey(int position) {
            return sortedKeys.get(position);
        }

        public Date getCurrentItemDate(int position) {
            return DateUtilities.convertStringToDate(getCurrentItemKey(position), dateFormatString);
        }

        /**
         * Linear search over the sorted keys; returns -1 when the key is absent.
         */
        public int getPositionOfItemWithKey(String key) {
            for (int i = 0; i < sortedKeys.size(); i++) {
                String current = sortedKeys.get(i);
                if (key.equals(current)) {
                    return i;
                }
            }
            return -1;
        }

        public int getPositionOfItemWithDate(Date date) {
            // Converts the date to the adapter's key form, so only the calendar day matters and
            // the time of day is ignored.
            String key = DateUtilities.convertDateToString(date, dateFormatString);
            return getPositionOfItemWithKey(key);
        }

	}

}
