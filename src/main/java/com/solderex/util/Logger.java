/*
 * Debug-only logging: every method here does nothing unless AppConfig.debugEnabled is true.
 */
package com.solderex.util;

import android.util.Log;

public final class Logger {

  public static void log(String message) {
    if (AppConfig.debugEnabled) {
      // Messages go out at error level under the tag "SoldeRex", and a null or blank message is
      // replaced with a placeholder text.
      Log.e("SoldeRex", StringUtils.isBlank(message) ? "Message is null" : message);
    }
  }

  public static void logException(Throwable e) {
    if (AppConfig.debugEnabled) {
      e.printStackTrace();
    }
  }

  public static void logExceptionWithMessage(Throwable e, String message) {
    log(message);
    logException(e);
  }
}
