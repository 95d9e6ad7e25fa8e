/*
 * Opens a ProgramCalendarFragment for the GarsatixOnDemand and Date read from the intent under
 * KEY_GARSATIX_ON_DEMAND and KEY_GARSATIX_DATE.
 */
package it.garsatix.radiodeejay.activities;

import android.os.Bundle;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.fragments.calendar.ProgramCalendarFragment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;

import java.util.Date;

public class ProgramCalendarActivity extends BaseNoDrawerActivity {

    public final static String KEY_GARSATIX_ON_DEMAND = "garsatix_on_demand";
    public final static String KEY_GARSATIX_DATE = "garsatix_date";

    private GarsatixOnDemand mGarsatixOnDemand;
    private Date mDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either value stays null when the intent or its extra is missing, and is passed on to the
        // fragment as null.
        if ( getIntent() != null ) {
            mGarsatixOnDemand = (GarsatixOnDemand) getIntent().getSerializableExtra(KEY_GARSATIX_ON_DEMAND);
            mDate = (Date) getIntent().getSerializableExtra(KEY_GARSATIX_DATE);
        }

        // A new fragment is built on every onCreate, so after recreation it replaces the one the
        // system restored.
        ProgramCalendarFragment fragment = ProgramCalendarFragment.newInstance( mGarsatixOnDemand, mDate );

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }
}
