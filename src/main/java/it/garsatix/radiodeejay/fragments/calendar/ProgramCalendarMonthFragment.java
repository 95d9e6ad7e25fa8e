/*
 * Shows one month of a program's on-demand calendar as a grid of days and returns the key of a
 * tapped day to the calling activity. onCreateView builds the grid with ProgramCalendarAdapter,
 * shows the loader, and attaches ProgramCalendarListener to a pending request keyed by this
 * fragment's hashCode(). When no request is pending, it starts a new ProgramCalendarRequest. The
 * response is kept only after success, and onItemClick reads it, so taps before then, or after a
 * failure, do nothing.
 */
package it.garsatix.radiodeejay.fragments.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.ProgramCalendarAdapter;
import it.garsatix.radiodeejay.fragments.BaseFragment;
import it.garsatix.radiodeejay.models.garsatix.GarsatixOnDemand;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramCalendarResponse;
import it.garsatix.radiodeejay.spice.requests.ProgramCalendarRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ProgramCalendarMonthFragment extends BaseFragment implements OnItemClickListener
{
    public static final String KEY_DATE = "key_date";
    public static final String KEY_GARSATIX_ON_DEMAND = "garsatix_on_demand";

    private GarsatixOnDemand mGarsatixOnDemand;
    /**
     * Null until onRequestSuccess runs; onItemClick returns early while it is null.
     */
    private GarsatixProgramCalendarResponse mGarsatixProgramCalendarResponse;

    private Calendar mCalendar;
    private ProgramCalendarAdapter mAdapter;

    public static ProgramCalendarMonthFragment newInstance(GarsatixOnDemand garsatixOnDemand, Date month)
    {
        ProgramCalendarMonthFragment currentCalendarFragment = new ProgramCalendarMonthFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATE, month);
        args.putSerializable(KEY_GARSATIX_ON_DEMAND, garsatixOnDemand);
        currentCalendarFragment.setArguments(args);
        return currentCalendarFragment;
    }

    public ProgramCalendarMonthFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Set only from the arguments. The adapter and the request both use this month, so
            // newInstance must supply a date.
            mCalendar = new GregorianCalendar();
            mCalendar.setTime((Date) getArguments().getSerializable(KEY_DATE));
            mGarsatixOnDemand = (GarsatixOnDemand) getArguments().getSerializable(KEY_GARSATIX_ON_DEMAND);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_calendar_month, null);
        initLoader(v);
        GridView gvCalendar = (GridView) v.findViewById(R.id.calendar_gv);
        mAdapter = new ProgramCalendarAdapter(mContext, mCalendar);
        gvCalendar.setAdapter(mAdapter);
        gvCalendar.setOnItemClickListener(this);

        enqueProgramCalendarRequest();

        return v;
    }

    private void enqueProgramCalendarRequest()
    {
        showLoading();
        // RoboSpice attaches the listener to a running request with this response class and key,
        // or calls onRequestNotFound when there is none.
        mUncachedSpiceManager.addListenerIfPending(GarsatixProgramCalendarResponse.class, hashCode(), new ProgramCalendarListener());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            if (mGarsatixProgramCalendarResponse == null || mGarsatixProgramCalendarResponse.calendarHashMap == null)
                return;

            // Only the day text of each key is compared with the cell. Month and year are not
            // checked here, and the first matching key in the map's iteration order wins.
            for (String s : mGarsatixProgramCalendarResponse.calendarHashMap.keySet())
            {
                // Keys of six characters or fewer have no day part and are skipped; a
                // seven-character key yields a one-character day.
                if (s.length() >= 7)
                {
                    // the day of month follows the first six characters of the key
                    String numero = s.substring(6);
                    // One leading zero is dropped so the text matches the grid's unpadded day:
                    // "07" becomes "7", while "10" is left as it is.
                    if (numero.startsWith("0"))
                        numero = numero.substring(1);

                    // The comparison is plain text with no number parsing, and equals returns
                    // false for a null cell instead of throwing.
                    if (numero.equals(mAdapter.days[position]))
                    {
                        Intent i = new Intent();
                        i.putExtra(KEY_DATE, s);
                        // The caller receives result code 1 and the matched key under KEY_DATE;
                        // break ends the loop once the activity is finishing.
                        getActivity().setResult(1, i);
                        getActivity().finish();
                        break;
                    }

                }
            }
        } catch (Exception e)
        {
            // Any exception thrown while matching is printed, and the tap is then ignored.
            e.printStackTrace();
        }

    }

    private class ProgramCalendarListener implements PendingRequestListener<GarsatixProgramCalendarResponse>
    {

        @Override
        public void onRequestNotFound()
        {
            // The request is built from the program and this page's date, and is keyed by
            // the fragment's hashCode() so it can be found again.
            ProgramCalendarRequest request = new ProgramCalendarRequest(mGarsatixOnDemand, mCalendar.getTime());
            // ALWAYS_EXPIRED makes any cached result count as stale, so the data is fetched fresh.
            // A new ProgramCalendarListener receives the outcome.
            mUncachedSpiceManager.execute(request, ProgramCalendarMonthFragment.this.hashCode(), DurationInMillis.ALWAYS_EXPIRED, new ProgramCalendarListener());
        }

        @Override
        public void onRequestFailure(SpiceException spiceException)
        {
            // Only the loader is hidden; the response stays null, so later taps return at the null
            // check.
            hideLoading();
        }

        @Override
        public void onRequestSuccess(GarsatixProgramCalendarResponse garsatixProgramCalendarResponse)
        {
            hideLoading();
            // The response is stored before setData, which makes it available to onItemClick once
            // the grid shows the data.
            mGarsatixProgramCalendarResponse = garsatixProgramCalendarResponse;
            mAdapter.setData(mGarsatixProgramCalendarResponse);

        }
    }
}
