/*
 * Checks the DisplayFormats helpers under Robolectric, which supplies the application context the
 * formatters take. The tests cover whole and fractional numbers, the daily time range, age in
 * whole years and the relative "time ago" label at each unit boundary.
 */
package com.solderex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DisplayFormatsTest {
    /**
     * Both constants are millisecond counts in long arithmetic: MINUTE is 60,000 and DAY is 1,440
     * minutes, or 86,400,000. Long is needed because 400 * DAY is 34,560,000,000, beyond the int
     * range.
     */
    private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void numbersShowDecimalsOnlyWhenNotWhole() {
        assertEquals("3", DisplayFormats.formatNumber(3.0));
        assertEquals("3.50", DisplayFormats.formatNumber(3.5));
        assertEquals("0.99", DisplayFormats.formatNumber(0.99));
    }

    @Test
    public void dateRangeShowsTheLimitAndBothTimes() {
        String range = DisplayFormats.formatDateRange(context, "09:00:00", "20:30:00", 2);
        assertTrue(range, range.startsWith("Whips per day: 2, "));
        // The pattern accepts either 8:30 or 20:30, so the test passes whether the times come out
        // in 12-hour or 24-hour form.
        assertTrue(range, range.matches(".*9:00.* - .*(8|20):30.*"));
    }

    @Test
    public void daysCountShowsTheAgeOrADash() {
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        // Going two days past the 30-year mark means the birthday has already passed, so the
        // whole-year age is 30 on any run date.
        birth.add(Calendar.DAY_OF_MONTH, -2);
        assertEquals("Age: 30", DisplayFormats.formatAge(context, birth.getTime()));
        assertEquals("Age: -", DisplayFormats.formatAge(context, null));
    }

    @Test
    public void timeAgoUsesTheLargestWholeUnit() {
        long now = System.currentTimeMillis();
        assertEquals("", DisplayFormats.formatTimeAgo(context, null));
        assertEquals("Online", DisplayFormats.formatTimeAgo(context, new Date(now - 5 * MINUTE)));
        // A date a day ahead counts as Online, just like one five minutes back.
        assertEquals("Online", DisplayFormats.formatTimeAgo(context, new Date(now + DAY)));
        assertEquals("30 minutes ago", DisplayFormats.formatTimeAgo(context, new Date(now - 30 * MINUTE)));
        assertEquals("3 hours ago", DisplayFormats.formatTimeAgo(context, new Date(now - 180 * MINUTE)));
        assertEquals("2 days ago", DisplayFormats.formatTimeAgo(context, new Date(now - 2 * DAY)));
        // At 45 days the label is one month, and at 400 days it is one year. The expected text
        // keeps "months" and "years" plural even for a count of 1.
        assertEquals("1 months ago", DisplayFormats.formatTimeAgo(context, new Date(now - 45 * DAY)));
        assertEquals("1 years ago", DisplayFormats.formatTimeAgo(context, new Date(now - 400 * DAY)));
    }
}
