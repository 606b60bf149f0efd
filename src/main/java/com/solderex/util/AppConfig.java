package com.solderex.util;

public final class AppConfig {
  public static int maxRemindLimit = 3;

  public static int avatarSize = 300;

  /**
   * Ten minutes: a younger time is shown as "just now" in DisplayFormats.
   */
  public static long justNowMillis = 10 * 60 * 1000;

  public static int requiredWhipsCount = 7;
  /**
   * Enables debug logging
   */
  public static boolean debugEnabled = false;
  public static int remindIntervalMillis = 30 * 60 * 1000;
  /**
   * Base address of the server API, ending with a slash.
   */
  public static String apiUrl = "http://app.example/";
}
