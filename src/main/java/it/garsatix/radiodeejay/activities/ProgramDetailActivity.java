/*
 * Builds a ProgramDetailFragment in content_frame from the launching intent and reports the
 * opening to the WebTrekk and KruxUtils helpers. Each onNewIntent stores the new intent and calls
 * loadProgramContent. That method either reads the serialized model matching the SENDER extra, or,
 * for an intent with an "id" extra, gets the schedule from GarsatixApplication (waiting through
 * the loader listener if needed) and picks the program with that id. mSender decides which model
 * field sendOpenDetailEvent reads, so it must be set before tracking runs.
 */
package it.garsatix.radiodeejay.activities;

import android.content.Intent;
import android.os.Bundle;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.ProgramDetailFragment;
import it.garsatix.radiodeejay.krux.KruxUtils;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnAirProgram;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixOnAirProgramResponse;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixPalinsestoResponse;
import it.garsatix.radiodeejay.utils.FragmentResolver;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Section;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.SubSection;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one program's detail. It is opened either with a serialized model plus a SENDER, or from a
 * push carrying an "id", which is resolved against the schedule held by GarsatixApplication.
 */
public class ProgramDetailActivity extends BaseNoDrawerActivity implements GarsatixApplication.PalinsestoLoaderListener {
	/**
	 * Extra keys read by loadProgramContent; a caller puts the model under the key that fits the
	 * SENDER it passes under KEY_SENDER.
	 */
	public static final String KEY_GARSATIX_PROGRAM_URL = "garsatix_program_url";
	public static final String KEY_PALINSESTO_PROGRAM = "palinsesto_program";
	public static final String KEY_GARSATIX_ON_DEMAND = "garsatix_on_demand";
	public static final String KEY_FAV_PROGRAM = "fav_program";
	public static final String KEY_ON_AIR_PROGRAM = "onair_program";
	public static final String KEY_PROGRAM_DETAIL_RESPONSE = "key_program_detail_response";
	public static final String KEY_SENDER = "program_Sender";
	public static final String KEY_DATE = "key_date";

	/**
	 * Section and subsection last reported by sendOpenDetailEvent; left unchanged for MINIPLAYER
	 * or a null sender.
	 */
	public String sectionSender;
	public String subSectionSender;

	/**
	 * Origin of the opening, used to choose both the fragment factory and the tracking section;
	 * PUSH is not read from an intent here but set after a schedule match.
	 */
	public enum SENDER {PALINSESTO, RIASCOLTA, PREFERITI, ONAIR, PUSH, MINIPLAYER};

	private GarsatixPalinsestoProgram mGarsatixPalinsestoProgram;
	private GarsatixPalinsestoResponse mGarsatixPalinsestoResponse;
	private String mProgramUrl;	
	private GarsatixOnDemand mGarsatixOnDemand;
	private FavProgram mFavProgram;
	private ProgramDetailFragment mProgramFragment;
	private SENDER mSender;
	private GarsatixOnAirProgramResponse mGarsatixOnAirProgramResponse;
	/**
	 * Passed to the fragment only in the MINIPLAYER case.
	 */
	private String mDate = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent, which loadProgramContent and the later
		// schedule callback both read.
		setIntent(intent);

		loadProgramContent();
	}

	@SuppressWarnings("unchecked")
	private void loadProgramContent() {

		setDefaultToolbarTitle(getString(R.string.title_programmi).toUpperCase());

		if (getIntent() == null) {
			return;
		}

		Bundle extras = getIntent().getExtras();
		// An "id" extra selects the push-style path; without it every model comes from the
		// serialized extras.
		if (!extras.containsKey("id")) {
			mGarsatixPalinsestoProgram = (GarsatixPalinsestoProgram) getIntent().getSerializableExtra(KEY_PALINSESTO_PROGRAM);
			mGarsatixOnDemand = (GarsatixOnDemand) getIntent().getSerializableExtra(KEY_GARSATIX_ON_DEMAND);
			mProgramUrl = getIntent().getStringExtra(KEY_GARSATIX_PROGRAM_URL);
			mFavProgram = (FavProgram) getIntent().getSerializableExtra(KEY_FAV_PROGRAM);
			// The on-air extra may hold either a bare program or a full response; a bare program
			// is wrapped in a new response so the fragment and tracking can read response.program
			// in both cases.
			Object onAirProgramObj = getIntent().getSerializableExtra(KEY_ON_AIR_PROGRAM);
			if (onAirProgramObj instanceof GarsatixOnAirProgram) {
				GarsatixOnAirProgram program = (GarsatixOnAirProgram) onAirProgramObj;
				mGarsatixOnAirProgramResponse = new GarsatixOnAirProgramResponse();
				mGarsatixOnAirProgramResponse.program = program;
			}
			else if(onAirProgramObj instanceof GarsatixOnAirProgramResponse) {
				mGarsatixOnAirProgramResponse = (GarsatixOnAirProgramResponse) onAirProgramObj;
			}
			
			mDate = getIntent().getStringExtra(KEY_DATE);
			mSender = (SENDER) getIntent().getSerializableExtra(KEY_SENDER);

			// Only the model for the given sender is used and the others may be null; PUSH falls
			// to default and leaves mProgramFragment as it was.
			switch (mSender) {
			case PALINSESTO:
				mProgramFragment = ProgramDetailFragment.newInstance(mGarsatixPalinsestoProgram);
				break;
			case RIASCOLTA:
				mProgramFragment = ProgramDetailFragment.newInstance(mGarsatixOnDemand, mProgramUrl);
				break;	
			case PREFERITI:
				mProgramFragment = ProgramDetailFragment.newInstance(mFavProgram);
				break;			
			case ONAIR:
				mProgramFragment = ProgramDetailFragment.newInstance(mGarsatixOnAirProgramResponse);
				break;
			case MINIPLAYER:
				mProgramFragment = ProgramDetailFragment.newInstance(mGarsatixOnDemand, mProgramUrl, mDate);
				break;
			default:
				break;
			}

			// replace drops any fragment shown for an earlier intent, so a reload shows a single
			// detail.
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mProgramFragment).commit();

		} else {

			GarsatixApplication.getInstance().resetNotifications();

			// A "from_push" extra adds the push parameter to the start tracking.
			if(getIntent().getExtras().containsKey("from_push")) {
				GarsatixApplication.getInstance().trackApplicationStart(getApplicationContext(),WebTrekkUtils.addFromPushParameter());
			} else {
				GarsatixApplication.getInstance().trackApplicationStart(getApplicationContext(),null);
			}
			
			
			GarsatixApplication mGarsatixApplication = GarsatixApplication.getInstance();
			mGarsatixPalinsestoResponse = mGarsatixApplication.getGarsatixPalinsestoResponse();
			// If the schedule is not loaded yet, this activity registers as listener and shows the
			// loading view, and onPalinsestoLoaderLoaded continues later; otherwise matching runs
			// at once.
			if(mGarsatixPalinsestoResponse == null) {
				mGarsatixApplication.setPalinsestoLoaderListener(this);
				showLoading();
			} else {
				onPalinsestoDateRetreived(mGarsatixPalinsestoResponse);
			}

			// Runs after a match made at once, so a later sendOpenDetailEvent, as from onStart,
			// finds no sender and does not report the push opening a second time.
			mSender = null;
		}
	}


	protected void onUpSelected() {
		// For a push opening, up navigation first starts FirstLevelActivity on the PROGRAMMI
		// section; CLEAR_TOP with SINGLE_TOP reuses an instance already on the stack instead of
		// creating another.
		if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("from_push")){
			Intent upIntent = new Intent(this, FirstLevelActivity.class);
			FragmentResolver.Type.writeToIntent(upIntent, FragmentResolver.Type.PROGRAMMI);
			upIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(upIntent);
		}
		super.onUpSelected();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracks on every start with whatever sender the current intent set; a return from a
		// preroll is filtered inside sendOpenDetailEvent.
		sendOpenDetailEvent();
	}


	@Override
	public void onPalinsestoLoaderLoaded(GarsatixPalinsestoResponse response) {
		// The schedule load that showLoading waited for has ended.
		hideLoading();
		onPalinsestoDateRetreived(response);
	}

	/**
	 * Scans the schedule in order for the program whose id equals the intent's "id" extra; the
	 * first match builds the fragment and returns, and no match leaves content_frame untouched.
	 */
	private void onPalinsestoDateRetreived(GarsatixPalinsestoResponse response) {
		if (response == null || response.programsList == null) {
			return;
		}
		for (GarsatixPalinsestoProgram program: response.programsList) {
			String programId = getIntent().getStringExtra("id");
			if (programId != null && program.id !=  null){

				if (program.id.equals(programId)) {

					mGarsatixPalinsestoProgram = program;
					// PUSH must be set before sendOpenDetailEvent so the push case reports this
					// program.
					mSender = SENDER.PUSH;

					sendOpenDetailEvent();

					if(getIntent().getExtras().containsKey("date")) {
						String date = getIntent().getStringExtra("date");
						// Dashes are removed, so a value shaped like "yyyy-MM-dd" reaches the
						// fragment as "yyyyMMdd".
						date = date.replace("-", "");
						mProgramFragment = ProgramDetailFragment.newInstance(mGarsatixPalinsestoProgram, date);
					} else {
						mProgramFragment = ProgramDetailFragment.newInstance(mGarsatixPalinsestoProgram);
					}


					getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mProgramFragment).commit();
					return;
				}
			} 

		}

	}

	/**
	 * Reports the opening unless checkIfBackFromPreroll returns true, then clears backFromPreroll
	 * either way so that only one return from a preroll is skipped. Each case reads the model
	 * field for its sender, so that field must be filled for the current mSender.
	 */
	public void sendOpenDetailEvent() {
		if(!checkIfBackFromPreroll()) {
			//TRACKING

			String tag = "";

			if(mSender != null) {
				switch (mSender) {
				case PALINSESTO:
					sectionSender = Section.PROGRAMMI.getValue();
					subSectionSender = SubSection.PALINSESTO.getValue();
					WebTrekkUtils.trackAction(this, WebTrekkUtils.getAperturaDettaglio(
							this, 
							Section.PROGRAMMI.getValue(), 
							SubSection.PALINSESTO.getValue(), 
							Type.PROGRAMMA.getValue(), 
							mGarsatixPalinsestoProgram.id));
					// A title such as "Garsatix Chiama Italia" is turned into a lowercase tag for
					// the Krux section URL.
					tag = WebTrekkUtils.replaceDotSpaceWithMenus(mGarsatixPalinsestoProgram.title).toLowerCase();
					break;
				case RIASCOLTA:
					sectionSender = Section.PROGRAMMI.getValue();
					subSectionSender = SubSection.RIASCOLTI.getValue();
					WebTrekkUtils.trackAction(this, WebTrekkUtils.getAperturaDettaglio(
							this, 
							Section.PROGRAMMI.getValue(), 
							SubSection.RIASCOLTI.getValue(), 
							Type.PROGRAMMA.getValue(), 
							mGarsatixOnDemand.id));
					tag = WebTrekkUtils.replaceDotSpaceWithMenus(mGarsatixOnDemand.title).toLowerCase();
					break;	
				case PREFERITI:
					sectionSender = Section.PREFERITI.getValue();
					subSectionSender = SubSection.PROGRAMMI.getValue();
					WebTrekkUtils.trackAction(this, WebTrekkUtils.getAperturaDettaglio(
							this, 
							Section.PREFERITI.getValue(), 
							SubSection.PROGRAMMI.getValue(), 
							Type.PROGRAMMA.getValue(), 
							mFavProgram.id));
					tag = WebTrekkUtils.replaceDotSpaceWithMenus(mFavProgram.title).toLowerCase();
					break;			
				case ONAIR:
					sectionSender = Section.RADIO.getValue();
					subSectionSender = SubSection.LIVE.getValue();
					WebTrekkUtils.trackAction(this, WebTrekkUtils.getAperturaDettaglio(
							this,
							sectionSender,
							subSectionSender, 
							Type.PROGRAMMA.getValue(),
							mGarsatixOnAirProgramResponse.program.id));
					tag = WebTrekkUtils.replaceDotSpaceWithMenus(mGarsatixOnAirProgramResponse.program.name).toLowerCase();
					break;
				// MINIPLAYER records nothing with WebTrekk and leaves tag empty, but the KruxUtils
				// call below still runs with that empty tag.
				case MINIPLAYER:
					// VUOTO
					break;
				case PUSH:
					sectionSender = Section.PROGRAMMI.getValue();
					// Push openings have no subsection, and the action carries the push parameter
					// as extra tracking data.
					subSectionSender = "";
					WebTrekkUtils.trackAction(
							this, 
							WebTrekkUtils.getAperturaDettaglio(
									this, 
									Section.PROGRAMMI.getValue(), 
									"", 
									Type.PROGRAMMA.getValue(), 
									mGarsatixPalinsestoProgram.id),
									WebTrekkUtils.addFromPushParameter());
					tag = WebTrekkUtils.replaceDotSpaceWithMenus(mGarsatixPalinsestoProgram.title).toLowerCase();
					break;
				default:
					break;
				}

				// The tag goes to composeKruxUrl as its single-element argument list.
				List<String> krux = new ArrayList<String>();
				krux.add(tag);

				KruxUtils.trackSectionOpenTask(this, KruxUtils.composeKruxUrl("http://www.onair-radio.example/programmi/krux_arg0/", krux), "homepage_sezione");

			}
		}
		backFromPreroll = false;
	}


}
