/*
 * Converts between Date, Calendar and strings. Every parse goes through parseWithPattern with one
 * of three fixed patterns; it turns a "T" separator into a space and yields null on null or
 * unparsable input. Formatting methods return null for a null date. The locale-aware ones use
 * DateUtils with a Context, and the fixed-pattern ones use SimpleDateFormat in the default time
 * zone. The Calendar helpers change the Calendar they are given and return it, so callers share
 * that object.
 */
package com.solderex.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateHelper {
  private static String datePattern = "yyyy-MM-dd";
  private static String timePattern = "HH:mm:ss";
  private static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";

  /**
   * Counts elapsed days inclusively, from milliseconds rather than calendar dates. The difference
   * is floored to whole days, one is added, and the result is clamped at zero. The same instant
   * gives 1, second 36 hours later gives floor(1.5)+1 = 2, and second two days earlier gives
   * max(0, -2+1) = 0.
   */
  public static long daysBetween(Date first, Date second) {
    long differenceInMillis = second.getTime() - first.getTime();

    return Math.max(0, Math.floorDiv(differenceInMillis, 24 * 60 * 60 * 1000L) + 1);
  }

  public static String getUtcOffset() {
    // Formats the offset of the default time zone at the current moment and prefixes it with
    // "UTC".
    String timeZone = new SimpleDateFormat("ZZZZZ").format(Calendar.getInstance().getTime());
    return "UTC" + timeZone;
  }

  public static String formatDateAndTime(Context context, Date date) {
    if (date == null) {
      return null;
    }
    int format = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;

    return DateUtils.formatDateTime(context, date.getTime(), format);
  }

  public static String formatDate(Date date) {
    if (date == null) {
      return null;
    }
    return new SimpleDateFormat(datePattern).format(date);
  }

  /**
   * Mutates and returns the given calendar; startOfDay relies on this to finish zeroing the time.
   */
  public static Calendar clearSeconds(Calendar c) {
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  public static Date parseDate(String string) {
    return parseWithPattern(datePattern, string);
  }

  private static Date parseWithPattern(String pattern, String string) {
    if (string == null) {
      return null;
    }
    try {
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      // Every "T" becomes a space, so ISO-style values such as "…T10:00:00" match the
      // space-separated dateTimePattern.
      return format.parse(string.replace("T", " "));
    } catch (ParseException e) {
      // A parse failure is logged (only in debug mode) and falls through to return null, the same
      // result a null input gets.
      Logger.logException(e);
    }
    return null;
  }

  public static boolean is24HourFormat(Context context) {
    return DateFormat.is24HourFormat(context);
  }

  public static String formatDateTime(Context context, Date date) {
    if (date == null) {
      return null;
    }
    int format = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;

    return DateUtils.formatDateTime(context, date.getTime(), format);
  }

  public static String formatDateTimeIso(Date date) {
    if (date == null) {
      return null;
    }
    return new SimpleDateFormat(dateTimePattern).format(date);
  }

  public static Calendar startOfDay(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    clearSeconds(calendar);
    return calendar;
  }

  public static Date parseDateTime(String string) {
    return parseWithPattern(dateTimePattern, string);
  }

  public static String formatTime(Context context, Date date) {
    if (date == null) {
      return null;
    }
    int format = DateUtils.FORMAT_SHOW_TIME;

    return DateUtils.formatDateTime(context, date.getTime(), format);
  }

  public static String formatTimeOfDay(Date time) {
    if (time == null) {
      return null;
    }
    return new SimpleDateFormat(timePattern).format(time);
  }

  public static Calendar endOfDay(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);
    return calendar;
  }

  public static Date parseTime(String string) {
    return parseWithPattern(timePattern, string);
  }

  /**
   * Counts whole years elapsed. It takes the difference in years and subtracts one if this year's
   * anniversary, taken from midnight, is still ahead. Year difference 5 with the anniversary in
   * June and now in March gives 4. A null date becomes now through calendarOf, which gives 0, and
   * future dates are clamped to 0.
   */
  public static int yearsSince(Date date) {
    Calendar calendar = calendarOf(date);
    DateHelper.startOfDay(calendar);
    Calendar now = Calendar.getInstance();
    int age = now.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
    calendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
    if (now.before(calendar)) {
      --age;
    }
    return Math.max(age, 0);
  }

  /**
   * Unlike toCalendar, which returns null for null, this falls back to the current time.
   */
  public static Calendar calendarOf(Date date) {
    Calendar calendar = Calendar.getInstance();
    if (date != null) {
      calendar.setTime(date);
    }
    return calendar;
  }

  public static Calendar toCalendar(Date date) {
    if (date == null) {
      return null;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar;
  }

  /**
   * Returns today's date with only the hour, minute and second taken from time, read in the
   * default time zone. Unlike most helpers here, it does not check time for null.
   */
  public static Calendar calendarFromTime(Date time) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, time.getHours());
    calendar.set(Calendar.MINUTE, time.getMinutes());
    calendar.set(Calendar.SECOND, time.getSeconds());
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar;
  }
}
