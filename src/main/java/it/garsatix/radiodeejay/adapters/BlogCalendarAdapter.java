package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.rss.response.BlogRssResponse;
import it.garsatix.radiodeejay.utils.DateUtilities;

import java.util.Calendar;
import java.util.Iterator;

/**
 * Month grid with Monday as the first column; leading cells are empty strings.
 */
public class BlogCalendarAdapter extends BaseAdapter 
{
	private Context mContext;
	private Calendar month;
	private Calendar selectedDate;
	private BlogRssResponse blogRssResponse;

    // primo giorno della settimana secondo Calendar (1 = Domenica)
    static final int FIRST_DAY_OF_WEEK = Calendar.SUNDAY;

	public BlogCalendarAdapter(Context context, Calendar monthCalendar)
	{
		month 		 = monthCalendar;
		selectedDate = (Calendar)monthCalendar.clone();
		mContext 	 = context;
		
		// The shared monthCalendar is changed here to point to day 1; selectedDate is a clone and
		// keeps the original day.
		month.set(Calendar.DAY_OF_MONTH, 1);
		
		refreshDays();
	}

	private void refreshDays()
	{
		// Cell count is the days in the month plus the empty cells before it. If the 1st is a
		// Sunday there are 6 blanks; if it is a Wednesday (4) there are 2.
		int totalDaysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDayCalendarOfMonth = month.get(Calendar.DAY_OF_WEEK);

        int start = 0;

        // LUNEDI' COME PRIMA COLONNA
        // se mi trovo alla sezione domenica
        if(firstDayCalendarOfMonth==Calendar.SUNDAY){
            // aggiungo sei giorni vuoti prima del primo del mese
            days = new String[totalDaysInMonth+6];
        }
        else {
            // The extra DAY_OF_WEEK-2 blank cells sit before the 1st: Monday (2) adds none.
            days = new String[totalDaysInMonth+firstDayCalendarOfMonth-2];
        }

        int i;

        // prima sezione del calendario
        if(firstDayCalendarOfMonth>Calendar.SUNDAY) {
            for (i = 0; i < firstDayCalendarOfMonth-FIRST_DAY_OF_WEEK; i++) {
                days[i] = "";
            }
            // Here start equals the number of blanks plus one, because day m is written at
            // index j-1.
            start = i;
        }
        else {
            for (i = 0; i < 6; i++) {
                days[i] = "";
            }
            // alzo lo stato per poterlo utilizzare nella sezione sottostante
            start = 7;
        }

		// In both branches the first day lands just after the blanks: with 6 blanks and start
		// 7, day 1 goes at index 6.
		int j = start;

        // esaurisco il ciclo di alimentazione
		for (int m = 1; m <= totalDaysInMonth; m++) {
            // dichiaro il contenuto della cella con il numero stesso
			days[j-1] = "" + m;
			j++;
		}
	}
	
	public int getCount() {
		return days.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new view for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

		if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.item_calendar, null);

			holder.day  = (TextView)convertView.findViewById(R.id.day_num_tv);
			holder.pin 	= (ImageView)convertView.findViewById(R.id.day_pin_iw);

			convertView.setTag(holder);
		}
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // light gray background on alternating weeks
		if ((position > 6 && position <= 13) ||
                (position > 20 && position <= 27) ||
                position > 34) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorGarsatixVeryLightGray));
		} else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorDefaultBkg));
        }

        // condizione per escludere i giorni con contenuto vuoto
        if (days[position].equals("")) {
            holder.day.setClickable(false);
            holder.day.setFocusable(false);
            holder.pin.setVisibility(View.GONE);
        }

        // di norma contiene il numero del giorno
		holder.day.setText(days[position]);

		if(blogRssResponse != null) {
			Iterator<String> iterator = blogRssResponse.calendarHashMap.keySet().iterator();
			while (iterator.hasNext()) {
				String currentKey = iterator.next();
				Calendar date = Calendar.getInstance();
				date.setTime(DateUtilities.convertStringToDate(currentKey, "yyyy.MM.dd,HH:mm:ss"));

                if(TextUtils.isEmpty(days[position])){
                    holder.pin.setVisibility(View.GONE);
                    break;
                }

				// A pin is shown when any calendarHashMap key falls on this cell's day in the
				// displayed month and year; otherwise it is hidden.
				if (date.get(Calendar.YEAR) == month.get(Calendar.YEAR) &&
						date.get(Calendar.MONTH) == month.get(Calendar.MONTH) &&
						date.get(Calendar.DAY_OF_MONTH) == Integer.valueOf(days[position])) {
					holder.pin.setVisibility(View.VISIBLE);
					return convertView;
				}
				else {
					holder.pin.setVisibility(View.GONE);
				}
			}
		}
		else {
			holder.pin.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder 
	{
		TextView day;
		ImageView pin;
	}
	
	public String[] days;
	
	public void setData(BlogRssResponse data)
	{
		blogRssResponse = data;
		notifyDataSetChanged();
	}

}
