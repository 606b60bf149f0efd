/*
 * Input filter that lets an edit field hold only a whole number from 1 up to a maximum derived
 * from a date range.
 */
package com.solderex.filters;

import android.text.InputFilter;
import android.text.Spanned;

import com.solderex.util.AppConfig;

import java.util.Calendar;

public class DateRangeInputFilter implements InputFilter {

    private final Calendar startDate;
    private final Calendar endDate;

    public DateRangeInputFilter(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Example: a range spanning 10 intervals with a limit of 7 gives 7. An end date before the
     * start gives a negative maximum, so no input is accepted.
     */
    public int getMaxValue() {
        // Span of the date range in AppConfig.remindIntervalMillis units, capped at
        // AppConfig.maxRemindLimit.
        return Math.min(Math.round((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / AppConfig.remindIntervalMillis), AppConfig.maxRemindLimit);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The typed characters are appended to the current text and parsed. Returning null
            // keeps the edit and "" drops it. With a maximum of 5, typing "3" is kept, but "0",
            // "32" or a letter is dropped.
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (input >= 1 && input <= getMaxValue())
                return null;
        } catch (NumberFormatException ignored) {
        }

        return "";
    }
}
