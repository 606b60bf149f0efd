package com.solderex.util;

public final class AppConfig {
  /**
   * Fields are public and mutable, so any caller can change them at runtime.
   */
  public static int maxRetries = 3;

  public static int retryDelaySeconds = 5 * 60;

  /**
   * Ten minutes; it is also used as the "just now" threshold in DisplayFormats.
   */
  public static long cacheExpiryMillis = 10 * 60 * 1000;

  public static int retentionDays = 7;
  /**
   * Enables debug logging
   */
  public static boolean debugEnabled = false;
  public static int sessionTimeoutMillis = 30 * 60 * 1000;
  /**
   * Base address of the server API, ending with a slash.
   */
  public static String apiUrl = "http://app.example/";
}
