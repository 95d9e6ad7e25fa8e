package it.garsatix.radiodeejay.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and parsing with the patterns the screens use; month and day names are in
 * Italian.
 */
public class DateUtilities {

    private static final Locale LOCALE = Locale.ITALY;

    /**
     * Formats the date with the pattern, e.g. "EEEE dd MMMM yyyy" gives "giovedì 12 marzo 2015".
     * A null date gives an empty string.
     */
    public static String convertDateToString(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is made on each call because the class is not thread-safe, so one
        // instance is never shared.
        return new SimpleDateFormat(pattern, LOCALE).format(date);
    }

    /**
     * Parses the text with the pattern. Returns null when the text is null or does not match
     * (callers use null to tell a date from any other text, e.g. an episode title).
     */
    public static Date convertStringToDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, LOCALE);
        // Strict parsing: with "dd/MM/yyyy", "31/02/2015" fails instead of rolling over to 3
        // March. Only a real date gives a non-null result.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Milliseconds from the first date to the second, negative when the second comes first.
     */
    public static int getMillisecondsBetweenDates(Date from, Date to) {
        // The difference is cast to int, so it is exact only within 2,147,483,647 ms (about 24.8
        // days) either way.
        return (int) (to.getTime() - from.getTime());
    }
}
