/*
 * Hosts ProgrammiFragment in the drawer layout, handing it the launching intent's extras as its
 * arguments.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.programmi.ProgrammiFragment;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixPalinsestoResponse;

public class ProgrammiActivity extends BaseDrawerActivity {

	private GarsatixPalinsestoResponse mGarsatixPalinsestoResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		ProgrammiFragment mProgrammiFragment = ProgrammiFragment.newInstance();
		// Copying the extras gives the fragment its own Bundle, or an empty one when the intent
		// carries none, so the fragment never gets null arguments.
		mProgrammiFragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mProgrammiFragment).commit();

		setDefaultToolbarTitle(getString(R.string.title_programmi).toUpperCase());
	}
}
