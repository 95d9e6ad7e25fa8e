/*
 * Shows a ProgramInfoFragment built from the text passed under KEY_INFO and titles the toolbar
 * with the upper-cased programs string.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.ProgramInfoFragment;

public class ProgramInfoActivity extends BaseNoDrawerActivity {
	public static final String KEY_INFO = "key_info";
	
	private String mDescription;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing KEY_INFO extra hands null to the fragment.
		ProgramInfoFragment mProgramFragment = ProgramInfoFragment.newInstance(getIntent().getStringExtra(KEY_INFO));
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mProgramFragment).commit();
		
		setDefaultToolbarTitle(getString(R.string.title_programmi).toUpperCase());
	}
}
