/*
 * Unit tests of DateHelper's date arithmetic, parsing and formatting, run under Robolectric to
 * supply the context the context-taking formatters need. The cases fix how daysBetween counts,
 * which strings parse and which give null, and how yearsSince counts birthdays. They also check
 * that the start-of-day, end-of-day and seconds-clearing helpers keep the date.
 */
package com.solderex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateHelperTest {
    /**
     * Durations in milliseconds; the L suffix makes the arithmetic use long.
     */
    private static final long HOUR = 60 * 60 * 1000L, DAY = 24 * HOUR;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void daysBetweenCountsBothEndsAndNothingOnceTheEndHasPassed() {
        Date now = new Date();
        // The results equal whole days elapsed plus one: 23 hours gives 1, 24 hours gives 2, and 7
        // days gives 8. An end before the start gives 0.
        assertEquals(1, DateHelper.daysBetween(now, now));
        assertEquals(1, DateHelper.daysBetween(now, new Date(now.getTime() + 23 * HOUR)));
        assertEquals(2, DateHelper.daysBetween(now, new Date(now.getTime() + DAY)));
        assertEquals(8, DateHelper.daysBetween(now, new Date(now.getTime() + 7 * DAY)));
        assertEquals(0, DateHelper.daysBetween(now, new Date(now.getTime() - HOUR)));
        assertEquals(0, DateHelper.daysBetween(now, new Date(now.getTime() - 3 * DAY)));
    }

    @Test
    public void parseAndFormatRoundTripAndBadInputGivesNull() {
        // Both the T form here and the space form below parse; formatDateTimeIso always writes a
        // space.
        assertEquals("2020-01-02 10:20:30", DateHelper.formatDateTimeIso(DateHelper.parseDateTime("2020-01-02T10:20:30")));
        assertEquals("2020-01-02", DateHelper.formatDate(DateHelper.parseDate("2020-01-02")));
        assertEquals("09:05:00", DateHelper.formatTimeOfDay(DateHelper.parseTime("09:05:00")));
        Date date = DateHelper.parseDateTime("2020-01-02 10:20:30");
        // Formatters that take a context are only checked for a substring, since their exact
        // output depends on the context's format settings.
        assertTrue(DateHelper.formatDateAndTime(context, date).contains("2020"));
        assertTrue(DateHelper.formatTime(context, date).contains("10:20"));
        assertTrue(DateHelper.formatDateTime(context, date).contains("10:20"));

        // A date with no time part is not a date-time and gives null.
        assertNull(DateHelper.parseDateTime("2020-01-02"));
        assertNull(DateHelper.parseTime("soon"));
        assertNull(DateHelper.parseDate(null));
        assertNull(DateHelper.formatDateTimeIso(null));
        assertNull(DateHelper.formatTime(context, null));
        assertNull(DateHelper.formatDateAndTime(context, null));
    }

    @Test
    public void yearsSinceCountsOnlyBirthdaysAlreadyPassed() {
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        // Thirty years and two days ago, this year's birthday has passed, so the result is 30.
        // Moving the date four days later puts it two days ahead, before the birthday, so the
        // result is 29.
        birth.add(Calendar.DAY_OF_MONTH, -2);
        assertEquals(30, DateHelper.yearsSince(birth.getTime()));
        birth.add(Calendar.DAY_OF_MONTH, 4);
        assertEquals(29, DateHelper.yearsSince(birth.getTime()));
        // A birth date in the future gives 0, as does null.
        assertEquals(0, DateHelper.yearsSince(new Date(System.currentTimeMillis() + 400 * DAY)));
        assertEquals(0, DateHelper.yearsSince(null));
    }

    @Test
    public void dayBoundsAndTimeOfDayKeepTheirDate() {
        Date date = DateHelper.parseDateTime("2020-01-02 10:20:30");
        assertEquals("2020-01-02 00:00:00", DateHelper.formatDateTimeIso(DateHelper.startOfDay(DateHelper.toCalendar(date)).getTime()));
        Calendar end = DateHelper.endOfDay(DateHelper.toCalendar(date));
        assertEquals("2020-01-02 23:59:59", DateHelper.formatDateTimeIso(end.getTime()));
        // endOfDay is the last millisecond of the day, so the milliseconds field is 999.
        assertEquals(999, end.get(Calendar.MILLISECOND));
        // clearSeconds keeps hours and minutes and sets seconds to zero.
        assertEquals("10:20:00", DateHelper.formatTimeOfDay(DateHelper.clearSeconds(DateHelper.toCalendar(date)).getTime()));

        Calendar time = DateHelper.calendarFromTime(DateHelper.parseTime("09:05:30"));
        // calendarFromTime puts the parsed time of day on today's date.
        assertEquals(DateHelper.formatDate(new Date()) + " 09:05:30", DateHelper.formatDateTimeIso(time.getTime()));
        assertNull(DateHelper.toCalendar(null));
    }
}
