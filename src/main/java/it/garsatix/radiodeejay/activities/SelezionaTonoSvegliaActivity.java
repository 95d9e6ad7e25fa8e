/*
 * Hosts SelezionaTonoSvegliaFragment in content_frame of a screen without drawer and titles the
 * toolbar with the upper-cased title_tono string.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.impostazioni.SelezionaTonoSvegliaFragment;

public class SelezionaTonoSvegliaActivity extends BaseNoDrawerActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SelezionaTonoSvegliaFragment fragment = SelezionaTonoSvegliaFragment.newInstance();
		// replace drops any fragment already held in the container.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		
		setDefaultToolbarTitle(getString(R.string.title_tono).toUpperCase());
	}
}
