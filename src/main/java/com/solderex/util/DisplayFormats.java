/*
 * Builds display strings for numbers, working-hour ranges, years of experience and elapsed time.
 * It uses DateHelper to parse and format, and string resources for the labels.
 */
package com.solderex.util;

import android.content.Context;

import com.solderex.R;

import java.util.Calendar;
import java.util.Date;

public final class DisplayFormats {
  public static String formatNumber(double number) {
    // Casting truncates toward zero, so the equality holds only for whole values: 3.0 gives "3"
    // and 2.5 gives "2.50". The format uses the default locale's decimal separator.
    long whole = (long) number;

    return whole == number ? String.valueOf(whole) : String.format("%.2f", number);
  }

  public static String formatDateRange(Context context, String start, String finish, int total) {
    // start and finish must be in "HH:mm:ss" form; if either fails to parse, its slot in the
    // result prints as "null".
    String startTime = DateHelper.formatTime(context, DateHelper.parseTime(start));
    String finishTime = DateHelper.formatTime(context, DateHelper.parseTime(finish));
    return String.format("%s: %d, %s - %s", context.getString(R.string.dialog_working_days), total, startTime,
      finishTime);
  }

  public static String formatAge(Context context, Date date) {
    if (date != null) {
      return String.format("%s: %d", context.getString(R.string.experience), DateHelper.yearsSince(date));
    } else {
      return String.format("%s: -", context.getString(R.string.experience));
    }
  }

  public static String formatTimeAgo(Context context, Date time) {
    if (time == null) {
      return "";
    }
    Calendar now = Calendar.getInstance();
    // A time in the future clamps to zero and is therefore shown as just now.
    long interval = Math.max(0, now.getTimeInMillis() - time.getTime());
    if (interval < AppConfig.justNowMillis) {
      return context.getString(R.string.just_now);
    }

    String format = "%d %s " + context.getString(R.string.ago);

    double number = interval;
    // The largest unit that reaches at least one wins. Years count as 365 days and months as 30
    // days, so an interval of 45 days gives 0 years and then floor(45/30) = 1 month.
    long years = (long) Math.floor(number / (365L * 24 * 60 * 60 * 1000));
    if (years > 0) {
      return String.format(format, years, context.getString(R.string.years_ago));
    }

    long months = (long) Math.floor(number / (30L * 24 * 60 * 60 * 1000));
    if (months > 0) {
      return String.format(format, months, context.getString(R.string.month_ago));
    }

    long days = (long) Math.floor(number / (24L * 60 * 60 * 1000));
    if (days > 0) {
      return String.format(format, days, context.getString(R.string.day_ago));
    }

    long hours = (long) Math.floor(number / (60L * 60 * 1000));
    if (hours > 0) {
      return String.format(format, hours, context.getString(R.string.hour_ago));
    }

    long minutes = (long) Math.floor(number / (60L * 1000));
    // Reached only below one hour. With the default justNowMillis of ten minutes, this prints
    // between 10 and 59 minutes.
    return String.format(format, minutes, context.getString(R.string.minute_ago));
  }
}
