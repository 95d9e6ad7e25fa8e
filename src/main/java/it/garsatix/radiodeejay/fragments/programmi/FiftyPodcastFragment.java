/*
 * Shows a list of podcast items in a ListView, loaded once through RoboSpice and kept across
 * recreation in the saved-state bundle. onCreateView builds the list and either restores the saved
 * response or registers FiftyPodcastRequestListner, which starts the request only when none is
 * pending and fills the adapter on success. A row tap builds a PlayInfo with a single URL and
 * hands it to PlayerController. An OptionGarsatixPodcastEvent from the bus records the tapped
 * view, fetches the item's FavAudio, and then shows a popup whose share and save actions also send
 * WebTrekk tracking. sectionSender and subsectionSender are set only by newInstance and feed the
 * WebTrekk calls.
 */
package it.garsatix.radiodeejay.fragments.programmi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.FiftyPodcastAdapter;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.bus.events.OptionGarsatixPodcastEvent;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.Garsatix50PodcastItem;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPodcast;
import it.garsatix.radiodeejay.models.garsatix.FavAudio;
import it.garsatix.radiodeejay.models.garsatix.responses.Garsatix50PodcastResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;
import it.garsatix.radiodeejay.models.dialog.OptionItemType;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.models.player.PlayInfo.PlayInfoType;
import it.garsatix.radiodeejay.models.player.PlayerWebTrekk;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.spice.requests.FavAudioRequest;
import it.garsatix.radiodeejay.spice.requests.FiftyPodcastRequest;
import it.garsatix.radiodeejay.utils.DateUtilities;
import it.garsatix.radiodeejay.utils.ShareUtilities;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Audio;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Section;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.SubSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FiftyPodcastFragment extends BaseFragment implements OnItemClickListener{
	
	private FiftyPodcastAdapter mAdapter;
	public static final String FIFTY_PODCAST_KEY = "fifty_podcast_key";
	/**
	 * Null until the request succeeds or a saved copy is restored; onItemClick indexes into it and
	 * onSaveInstanceState writes it out.
	 */
	private Garsatix50PodcastResponse mGarsatixFiftyPodcastList;
	/**
	 * Anchor for the options popup; onOption sets it before the FavAudio request, so the success
	 * callback finds it already in place.
	 */
	View tappedItemView;
	/**
	 * These two tracking values are assigned only in newInstance and are not stored in the bundle,
	 * so an instance made any other way holds null here.
	 */
	private String sectionSender;
	private String subsectionSender;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the root's XML layout params are not applied against
		// a container.
		View view = inflater.inflate(R.layout.fragment_musica_fiftysongs, null);
		initLoader(view);
		
		ListView listView = (ListView) view.findViewById(R.id.fifty_song_list);
		mAdapter = new FiftyPodcastAdapter(mContext);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		
		// The instanceof check keeps a missing or differently typed bundle value from being cast;
		// in both cases the field is left as it was.
		if(savedInstanceState != null) {
			Serializable savedList = savedInstanceState.getSerializable(FIFTY_PODCAST_KEY);
			if (savedList != null && savedList instanceof Garsatix50PodcastResponse) {
				mGarsatixFiftyPodcastList = (Garsatix50PodcastResponse) savedList;
			}
		}
		
		// The field can also already be set when the view is rebuilt on the same instance, for
		// example on returning from the back stack, so the data is reused without a new request.
		if(mGarsatixFiftyPodcastList != null){ 
			mAdapter.setData(mGarsatixFiftyPodcastList);
		}else {
			enqueFiftyPodcastRequest();
		}
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Assumes the list has loaded, since the field stays null until then.
		Garsatix50PodcastItem garsatixPodcastItem = mGarsatixFiftyPodcastList.get(position);		
		startPlayPodcast(garsatixPodcastItem);
	}
	
	/**
	 * Richiesta dei 50 podcast
	 */
	private void enqueFiftyPodcastRequest() {
		showLoading();			
		// With RoboSpice, addListenerIfPending attaches this listener to a running request of this
		// result class and key; if none is found it calls onRequestNotFound, which starts one.
		mUncachedSpiceManager.addListenerIfPending(Garsatix50PodcastResponse.class, hashCode(), new FiftyPodcastRequestListner());		
	}
	
	private class FiftyPodcastRequestListner implements PendingRequestListener<Garsatix50PodcastResponse> {

		@Override
		public void onRequestFailure(SpiceException exception) {
			// Failure only hides the spinner; the list stays empty and no retry happens until the
			// view is created again.
			hideLoading();
		}

		@Override
		public void onRequestNotFound() {
			FiftyPodcastRequest mFiftyPodcastRequest = new FiftyPodcastRequest();
			// This uses the fragment's hashCode as the key, the one checked in
			// enqueFiftyPodcastRequest. A duration of ALWAYS_EXPIRED asks RoboSpice to treat any cached value
			// as expired.
			mUncachedSpiceManager.execute(mFiftyPodcastRequest, FiftyPodcastFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new FiftyPodcastRequestListner());
		}

		@Override
		public void onRequestSuccess(Garsatix50PodcastResponse result) {
			hideLoading();
			// Stored so later taps and state saving see the same response the adapter shows.
			mGarsatixFiftyPodcastList = result;
			mAdapter.setData(mGarsatixFiftyPodcastList);
		}
	}
	
	/**
	 * richiesta solo per mostrare l'opzione corretta nel popup cliccato su ascoltadopo
	 */
	private void enqueGetFavAudioRequestForDialog(Garsatix50PodcastItem garsatix50PodcastItem) {
		// Uses the same hashCode number as the list request, paired with FavAudio.class, so the
		// two calls are kept apart by result type.
		mUncachedSpiceManager.addListenerIfPending(FavAudio.class, hashCode(),new GetFavAudioRequestListener(garsatix50PodcastItem));
	}
	
	private class GetFavAudioRequestListener implements PendingRequestListener<FavAudio>{
		/**
		 * Set only by a non-null success result and read by the remove action, so removal acts on
		 * the record just fetched.
		 */
		private FavAudio mFavAudio = null;
		/**
		 * Built once from the item so its id can key the FavAudioRequest in onRequestNotFound.
		 */
		private GarsatixPodcast garsatixPodcast;
		private Garsatix50PodcastItem garsatix50PodcastItem;
		
		public GetFavAudioRequestListener(Garsatix50PodcastItem garsatix50PodcastItem) {
			this.garsatix50PodcastItem = garsatix50PodcastItem;
			this.garsatixPodcast = new GarsatixPodcast(garsatix50PodcastItem);
		}

		@Override
		public void onRequestFailure(SpiceException exception) {
		}

		@Override
		public void onRequestNotFound() {
			FavAudioRequest mFavAudioRequest = new FavAudioRequest(this.garsatixPodcast.id) ;
			// The result is handled by a fresh listener built for the same item, which then opens
			// the popup.
			mUncachedSpiceManager.execute(mFavAudioRequest, hashCode(), DurationInMillis.ALWAYS_EXPIRED, new GetFavAudioRequestListener(garsatix50PodcastItem));
		}

		@Override
		public void onRequestSuccess(FavAudio result) {
			OptionsAdapter.OptionType type;
			// A non-null result means the item is already saved, so the popup offers removal; null
			// offers adding.
			if(result != null){
				mFavAudio = result;
				type = OptionsAdapter.OptionType.SHARE_REMOVE_FROM_ASCOLTADOPO;
			}else{
				type = OptionsAdapter.OptionType.SHARE_ADD_TO_ASCOLTADOPO;
			}
			
			final GarsatixPodcast mGarsatixPodcast = new GarsatixPodcast(garsatix50PodcastItem);

			// Anchored to the view recorded by onOption; a second event arriving before this
			// response replaces that anchor.
			PopupMenu popupMenu = new PopupMenu(mContext, tappedItemView);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {

					OptionItemType optionItemType = OptionItemType.itemType(item.getItemId());
					// As in startPlayPodcast, the program fields stay null when the item has no
					// program.
					Garsatix50PodcastItem.Program program = garsatix50PodcastItem.audio.program;
					HashMap<String, String> mHashMap = program != null ? program.images : null;
					String programTitle = program != null ? program.title : null;
					String pUrl = program != null ? program.url : null;
					GarsatixProgramDetailResponse mGarsatixProgramDetailResponse = new GarsatixProgramDetailResponse(garsatix50PodcastItem);
					Date date = garsatix50PodcastItem.audio.getDate();
					// The image URL is looked up only when the program supplies an images map,
					// otherwise it stays null.
					String imageUrl = mHashMap != null ? Utilities.getProgrammaImageForDetail(mHashMap) : null;

					// EMAIL and WHATSAPP share without tracking, while SMS and both Facebook paths
					// also send a WebTrekk share action built from the section values and podcast
					// id.
					switch (optionItemType) {
					case EMAIL:
					case WHATSAPP:
						ShareUtilities.sharePodcast(mContext, mGarsatixPodcast, programTitle, date, optionItemType);				
						break;
					case FACEBOOK_MESSENGER:
						ShareUtilities.sharePodcastOnFacebookMessenger(mContext, mGarsatixPodcast, programTitle, imageUrl, date);
						WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, sectionSender, 
								subsectionSender, Audio.PODCAST.getValue(), mGarsatixPodcast.id));
						break;	
					case SHARE_FACEBOOK:
						ShareUtilities.sharePodcastOnFacebook(mContext, mGarsatixPodcast, programTitle, imageUrl, date);
						WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, sectionSender, 
								subsectionSender, Audio.PODCAST.getValue(), mGarsatixPodcast.id));
						break;
					case COPY_LINK:
						// The link copied is the program URL, which is null when the item has no
						// program.
						ShareUtilities.copyLink(mContext, pUrl);
						break;
					case SHARE_SMS:
						ShareUtilities.sharePodcast(mContext, mGarsatixPodcast, programTitle, date, optionItemType);
						WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getShare(mContext, sectionSender, 
								subsectionSender, Audio.PODCAST.getValue(), mGarsatixPodcast.id));
						break;
					case ADD_TO_FAV_GENERIC:
						// The saved record carries the program detail and a REAL_AUDIO_PODCAST
						// layout type, and is stored through the application's ORM helper.
						FavAudio favAudio = FavAudio.newInstance(mGarsatixPodcast.id, programTitle, mGarsatixPodcast.title, mGarsatixPodcast.file, 
								mGarsatixPodcast.url, date, mGarsatixProgramDetailResponse, LayoutType.REAL_AUDIO_PODCAST);
						GarsatixApplication.getInstance().getOrmHelper().addFavAudio(favAudio);
						Toast.makeText(mContext, mContext.getString(R.string.lbl_saved_to_ascoltadopo), Toast.LENGTH_SHORT).show();
						WebTrekkUtils.trackAction(mContext, 
								WebTrekkUtils.getSaveFavourite(mContext, sectionSender, subsectionSender, Audio.PODCAST.getValue(), mGarsatixPodcast.id));

						break;
					case REM_FROM_FAV_GENERIC:
						// Removes the FavAudio captured by this listener's success call, not one
						// looked up again.
						GarsatixApplication.getInstance().getOrmHelper().removeFavAudio(mFavAudio);
						Toast.makeText(mContext, mContext.getString(R.string.lbl_removed_from_ascoltadopo), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
					// Returning false reports the click as not handled to PopupMenu.
					return false;
				}
			});
			// The option type chosen above decides which items the popup lists.
			ShareUtilities.buildPopUpWithOptionType(type, popupMenu);
			popupMenu.show();
		}
	}
	
	/**
	 * Evento per mostrare la dialog delle opzioni
	 * @param event
	 */
	@Subscribe
	public void onOption(OptionGarsatixPodcastEvent event) {
		// Stored first because the popup is built later, in the asynchronous success callback.
		tappedItemView = event.view;
		enqueGetFavAudioRequestForDialog(event.garsatix50PodcastItem);				
	}
	
	
	
	/**
	 * Avvio riproduzione podcast
	 * @param garsatix50PodcastItem
	 */
	private void startPlayPodcast(Garsatix50PodcastItem garsatix50PodcastItem) {
		GarsatixProgramDetailResponse data = new GarsatixProgramDetailResponse();
		// Program fields are copied only when the item has a program; otherwise the detail's
		// title, images and URL stay unset.
		if(garsatix50PodcastItem.audio.program != null) {
			data.images = garsatix50PodcastItem.audio.program.images;
			data.title = garsatix50PodcastItem.audio.program.title;
			data.programUrl = garsatix50PodcastItem.audio.program.url;
		}
		
		GarsatixOnDemand garsatixOnDemand = new GarsatixOnDemand();
		if(garsatix50PodcastItem.audio.program != null) {
			// Appending an empty string turns the program id into its text form.
			garsatixOnDemand.id = garsatix50PodcastItem.audio.program.id+"";
		}
		data.garsatixOnDemand = garsatixOnDemand;
		GarsatixPodcast mGarsatixPodcast = new GarsatixPodcast(garsatix50PodcastItem);
		if(garsatix50PodcastItem.audio.getDate() != null) {
			// The pattern gives a zero-padded day and month and a four-digit year, separated by
			// slashes.
			data.date = DateUtilities.convertDateToString(garsatix50PodcastItem.audio.getDate(), "dd/MM/yyyy");
		}
		List<GarsatixPodcast> mList = new ArrayList<GarsatixPodcast>();
		mList.add(mGarsatixPodcast);
		data.podcasts = mList;
		PlayInfo playInfo = new PlayInfo();
		playInfo.type = PlayInfoType.PODCAST;
		playInfo.section = "sezione=generica";
		// A one-element URL array, so urlIndex 0 selects the podcast file itself.
		playInfo.urls = new String[]{mGarsatixPodcast.file};
		playInfo.urlIndex = 0;
		playInfo.data = data;
		// Carries the section values and podcast id so the player can tie playback tracking to
		// this screen.
		PlayerWebTrekk playerWebTrekk = new PlayerWebTrekk();
		playerWebTrekk.section = sectionSender;
		playerWebTrekk.subSection = subsectionSender;
		playerWebTrekk.audio = Audio.PODCAST.getValue();
		playerWebTrekk.id = mGarsatixPodcast.id;
		playInfo.playerWebTrekk = playerWebTrekk;
		
		PlayerController.playNewStream(mContext, playInfo);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null list is written as null, which makes onCreateView request the data again after
		// recreation.
		outState.putSerializable(FIFTY_PODCAST_KEY, mGarsatixFiftyPodcastList);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The factory is the only place the two tracking fields are filled, with the programmi section
	 * and the fifty-podcast subsection.
	 */
	public static FiftyPodcastFragment newInstance() {		
			FiftyPodcastFragment mFiftyPodcastFragment = new FiftyPodcastFragment();
			mFiftyPodcastFragment.sectionSender = Section.PROGRAMMI.getValue();
			mFiftyPodcastFragment.subsectionSender = SubSection.FIFTYPODCAST.getValue();
		return mFiftyPodcastFragment;
	}
	
	@Override
	public void trackFragmentOpened() {
		// Without a context nothing is tracked here; trackOpened records that the open was not
		// tracked.
		if(mContext != null){
			WebTrekkUtils.trackAction(mContext, 
					WebTrekkUtils.getAperturaSottoSezione(mContext, sectionSender, subsectionSender));
			
			// Krux gets fixed strings rather than the section fields used for WebTrekk.
			KruxUtils.trackSectionOpenTask(mContext, "50_podcast", "homepage_sezione");
		}else{
			trackOpened = true;
		}
	}
}
