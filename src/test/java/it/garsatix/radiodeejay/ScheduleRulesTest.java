package it.garsatix.radiodeejay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import it.garsatix.radiodeejay.adapters.PalinsestoAdapter;
import it.garsatix.radiodeejay.adapters.ProgramCalendarAdapter;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoDay;
import it.garsatix.radiodeejay.models.garsatix.GarsatixPalinsestoProgram;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixPalinsestoResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the schedule and the program calendar rest on: the week joined into one list with
 * the day bounds and the program on air (GarsatixApplication.indexPalinsesto), the sticky day
 * headers drawn from them, and the Monday-first month grid.
 */
@RunWith(AppTestRunner.class)
public class ScheduleRulesTest {

    /**
     * Monday gets three programs, with C ending at 00:00 for midnight. Tuesday gets none.
     * Wednesday to Sunday get one all-day program each.
     */
    @Test
    public void theWeekIsIndexedByDayWithTheProgramOnAir() {
        // Monday: three programs, the last over midnight; Tuesday: none; then one a day, all day
        GarsatixPalinsestoResponse week = new GarsatixPalinsestoResponse();
        week.week = new ArrayList<>();
        week.week.add(day(program("A", "00:00", "06:00"), program("B", "06:00", "20:00"), program("C", "20:00", "00:00")));
        week.week.add(new GarsatixPalinsestoDay());
        for (int i = 0; i < 5; i++) {
            week.week.add(day(program("D" + i, "00:00", "00:00")));
        }

        GarsatixApplication.indexPalinsesto(week, at(Calendar.MONDAY, 23, 30));
        // Each entry is the running program count at the end of that day. Monday gives 3, the
        // empty Tuesday stays at 3, and each later day adds one: 4, 5, 6, 7, 8.
        assertArrayEquals(new int[]{3, 3, 4, 5, 6, 7, 8}, week.index);
        assertEquals(8, week.programsList.size());
        // 23:30 falls in C, 20:00 to 00:00, so an end of 00:00 is read as the end of the same day.
        assertEquals(2, week.indexOnAir);
        GarsatixApplication.indexPalinsesto(week, at(Calendar.MONDAY, 6, 0));
        // At exactly 06:00 B is on air, not A: a start counts as on air and an end does not.
        assertEquals(1, week.indexOnAir);
        GarsatixApplication.indexPalinsesto(week, at(Calendar.MONDAY, 5, 59));
        assertEquals(0, week.indexOnAir);
        // Monday's late program does not run on into an empty Tuesday
        GarsatixApplication.indexPalinsesto(week, at(Calendar.TUESDAY, 1, 0));
        // -1 means nothing is on air.
        assertEquals(-1, week.indexOnAir);
        // Sunday is the last day of the week
        GarsatixApplication.indexPalinsesto(week, at(Calendar.SUNDAY, 10, 0));
        // Sunday is the seventh day, so it owns the last slot, 7, though Calendar numbers it
        // first.
        assertEquals(7, week.indexOnAir);
        assertEquals("D4", week.programsList.get(week.indexOnAir).id);

        // the sticky headers: one per day, named after it
        PalinsestoAdapter adapter = new PalinsestoAdapter(RuntimeEnvironment.getApplication());
        adapter.setData(week);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Tuesday has no programs, so it gets no row: position 3 is Wednesday's single program.
        String[] names = {"LUNEDI", "LUNEDI", "LUNEDI", "MERCOLEDI", "GIOVEDI", "VENERDI", "SABATO", "DOMENICA"};
        for (int position = 0; position < names.length; position++) {
            TextView header = (TextView) adapter.getHeaderView(position, null, parent).findViewById(R.id.day_tv);
            assertEquals(names[position], header.getText().toString());
        }
        // Rows of the same day share a header id, and every new day changes it.
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(2));
        assertNotEquals(adapter.getHeaderId(2), adapter.getHeaderId(3));
        assertNotEquals(adapter.getHeaderId(6), adapter.getHeaderId(7));
    }

    @Test
    public void theMonthGridStartsOnMonday() {
        // June 2026 starts on a Monday, April 2026 on a Wednesday, February 2026 on a Sunday
        assertGrid(new GregorianCalendar(2026, Calendar.JUNE, 15), 0, 30);
        assertGrid(new GregorianCalendar(2026, Calendar.APRIL, 9), 2, 30);
        assertGrid(new GregorianCalendar(2026, Calendar.FEBRUARY, 28), 6, 28);
    }

    private static void assertGrid(Calendar month, int firstCell, int days) {
        String[] cells = new ProgramCalendarAdapter(RuntimeEnvironment.getApplication(), month).days;
        // No blank cells follow the last day: 6 blanks and 28 days give 34 cells.
        assertEquals(firstCell + days, cells.length);
        for (int i = 0; i < firstCell; i++) {
            assertEquals("", cells[i]);
        }
        for (int d = 1; d <= days; d++) {
            assertEquals(String.valueOf(d), cells[firstCell + d - 1]);
        }
    }

    /**
     * Starts on 1 June 2026, a Monday, and steps forward a day at a time until the weekday
     * matches, so the result always falls within that first week.
     */
    private static Calendar at(int dayOfWeek, int hour, int minute) {
        Calendar c = new GregorianCalendar(2026, Calendar.JUNE, 1, hour, minute);
        while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c;
    }

    private static GarsatixPalinsestoDay day(GarsatixPalinsestoProgram... programs) {
        GarsatixPalinsestoDay day = new GarsatixPalinsestoDay();
        // Copied into an ArrayList so the day gets a resizable list rather than the fixed-size
        // Arrays.asList view.
        day.programs = new ArrayList<>(java.util.Arrays.asList(programs));
        return day;
    }

    private static GarsatixPalinsestoProgram program(String id, String start, String end) {
        GarsatixPalinsestoProgram p = new GarsatixPalinsestoProgram();
        p.id = id;
        p.title = id;
        p.timeStart = start;
        p.timeEnd = end;
        return p;
    }
}
