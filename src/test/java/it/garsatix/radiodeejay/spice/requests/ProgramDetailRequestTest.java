/*
 * Asks ProgramDetailRequest for a program's detail on a given day. Its last argument chooses
 * whether an empty day falls back to the latest earlier episode. Every date is computed from
 * today, so the expected keys, in the response date and the reloaded id suffix, stay right
 * whenever the test runs.
 */
package it.garsatix.radiodeejay.spice.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A program's archive searched backwards by date (ProgramDetailRequest).
 */
@RunWith(AppTestRunner.class)
public class ProgramDetailRequestTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void aDayWithoutAnEpisodeGivesWayToTheLatestEarlierOneOnlyWhenSearchingBack() throws Exception {
        // Sveglia Garsatix (101) is on from Monday to Friday, 6 to 9
        LocalDate sunday = LocalDate.now().minusWeeks(1).with(DayOfWeek.SUNDAY);
        // Two days before last week's Sunday is that week's Friday, the last day the
        // Monday-to-Friday program aired before that Sunday.
        LocalDate friday = sunday.minusDays(2);

        // Searching back from the Sunday lands on Friday: both the date and the reloaded id carry
        // Friday's key, and that episode has two podcasts.
        GarsatixProgramDetailResponse back = new ProgramDetailRequest("101", null, date(sunday), true).loadDataFromNetwork();
        assertEquals("Sveglia Garsatix", back.title);
        assertEquals(key(friday), back.date);
        assertEquals("r101-" + key(friday), back.reloaded.id);
        assertEquals(2, back.podcasts.size());

        // Without searching back, the empty Sunday comes back as itself, with no reloaded episode
        // and no podcasts.
        GarsatixProgramDetailResponse exact = new ProgramDetailRequest("101", null, date(sunday), false).loadDataFromNetwork();
        assertEquals(key(sunday), exact.date);
        assertNull(exact.reloaded);
        assertTrue(exact.podcasts.isEmpty());

        assertEquals(key(friday), new ProgramDetailRequest("101", null, date(friday), true).loadDataFromNetwork().date);

        // Domenica Acustica (109), Sundays 12 to 15, searched from two months ahead: the search
        // goes on past the empty spans to the latest episode already over
        LocalDateTime now = LocalDateTime.now();
        // Takes the most recent Sunday, today included; if its 15:00 end is still ahead, that
        // episode is not over, so the previous Sunday is expected.
        LocalDate last = now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        if (last.atTime(15, 0).isAfter(now)) {
            last = last.minusWeeks(1);
        }
        // Starting 60 days ahead means several future Sundays with no aired episode lie between
        // the start and the expected one.
        GarsatixProgramDetailResponse latest = new ProgramDetailRequest("109", null, date(now.toLocalDate().plusDays(60)), true).loadDataFromNetwork();
        assertEquals(key(last), latest.date);
        assertEquals("r109-" + key(last), latest.reloaded.id);

        // a program with nothing to listen again has no detail
        assertNull(new ProgramDetailRequest("108", null, date(sunday), true).loadDataFromNetwork());
    }

    private static Date date(LocalDate day) {
        // Noon keeps the calendar day unchanged when the local date is turned into a Date in the
        // system zone.
        return Date.from(day.atTime(LocalTime.NOON).atZone(ZoneId.systemDefault()).toInstant());
    }

    private static String key(LocalDate day) {
        // BASIC_ISO_DATE gives the yyyyMMdd form used by the response date and the reloaded id.
        return day.format(DateTimeFormatter.BASIC_ISO_DATE);
    }
}
