/*
 * Builds the grid for one calendar month as an array of day-number strings, seven cells per week
 * with weeks starting on Monday. Leading blank cells fill the days before the 1st. The constructor
 * moves the given Calendar to the 1st and computes the array once. getView shades every other week
 * row and shows a pin on a cell when a key in the response's calendarHashMap ends in that day
 * number. setData supplies the response and redraws the grid.
 */
package it.garsatix.radiodeejay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramCalendarResponse;

import java.util.Calendar;
import java.util.Set;

public class ProgramCalendarAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Calendar.SUNDAY is 1, which the blank-cell arithmetic in refreshDays depends on.
	 */
	static final int FIRST_DAY_OF_WEEK = Calendar.SUNDAY;
	private GarsatixProgramCalendarResponse mProgramCalendarResponse;

	private java.util.Calendar month;
	private Calendar selectedDate;
	public String[] days;

	/**
	 * The caller's Calendar is changed in place to the 1st of the month. selectedDate is cloned
	 * first, so it keeps the original day.
	 */
	public ProgramCalendarAdapter(Context c, Calendar monthCalendar) {

		month = monthCalendar;
		selectedDate = (Calendar) monthCalendar.clone();
		mContext = c;
		month.set(Calendar.DAY_OF_MONTH, 1);

		refreshDays();
	}

	private void refreshDays() {

		int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDay = month.get(Calendar.DAY_OF_WEEK);

		// With Monday-first weeks, a month starting on Sunday needs six blanks. Otherwise it needs
		// firstDay - 2 blanks, for example two when the month starts on Wednesday (4), so the
		// array holds lastDay + firstDay - 2 cells.
		if (firstDay == Calendar.SUNDAY)
			days = new String[lastDay + 6];
		else
			days = new String[lastDay + firstDay - (FIRST_DAY_OF_WEEK + 1)];

		int i = 0;

		if (firstDay <= FIRST_DAY_OF_WEEK) {

			for (; i < 6; i++) {
				days[i] = "";
			}
			// This skips one extra slot so that the i-- below lands on index 6: day 1 goes after
			// the six blanks instead of over the last one.
			++i;
		} else {

			// This writes firstDay - 1 blanks, one more than needed, and the decrement below puts
			// day 1 over the extra one. For Wednesday, indices 0 to 2 are blanked and "1" then
			// lands at index 2.
			for (; i < firstDay - FIRST_DAY_OF_WEEK; i++) {
				days[i] = "";
			}
		}

		int j = 1;

		// the weeks start on Monday: day 1 takes the last blank slot
		for (i--; i < days.length; i++) {

			days[i] = "" + j++;
			
		}

	}

	@Override
	public int getCount() {
		return days.length;
	}

	@Override
	public Object getItem(int position) {
		// Cells carry no item object; each cell's content is read straight from the days array.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.item_calendar, null);

			holder.day = (TextView) convertView.findViewById(R.id.day_num_tv);
			holder.pin = (ImageView) convertView.findViewById(R.id.day_pin_iw);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// In a seven-column grid, positions 7 to 13, 21 to 27 and 35 onward are the second, fourth
		// and sixth week rows, which get the light grey background.
		if ((position > 6  && position <= 13) || (position > 20 && position <= 27) || (position > 34) ) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorGarsatixVeryLightGray));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorDefaultBkg));
		}

		// Blank leading cells cannot be clicked or focused and never show a pin.
		if (days[position].equals("")) {
			holder.day.setClickable(false);
			holder.day.setFocusable(false);
			holder.pin.setVisibility(View.GONE);

		}

		holder.day.setText(days[position]);

		// show indicator
		if (mProgramCalendarResponse != null) {

			boolean isPinVisible = false;
			Set<String> dates = mProgramCalendarResponse.calendarHashMap.keySet();

			for (String date : dates) {

				// ottengo il giorno del mese dalla data

				if (date.length() < 7) {
					continue;
				}

				String day = date.substring(6);

				if (day.startsWith("0")) {
					day = day.substring(1);
				}

				if (day.equals(days[position])) {
					holder.pin.setVisibility(View.VISIBLE);
					isPinVisible = true;
					break;
				}
			}

			if (!isPinVisible) {
				holder.pin.setVisibility(View.GONE);
			}

		} else {
			// Until setData provides a response, every pin is hidden.
			holder.pin.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView day;
		ImageView pin;
	}

	/**
	 * Passing null hides every pin on the next redraw.
	 */
	public void setData(GarsatixProgramCalendarResponse response) {
		mProgramCalendarResponse = response;

		notifyDataSetChanged();
	}

}
