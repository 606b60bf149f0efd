/*
 * Null-safe blank checks: null, empty and whitespace-only strings all count as blank.
 */
package com.solderex.util;

public final class StringUtils {
  public static boolean isBlank(String str) {
    return str == null || str.trim().length() == 0;
  }

  public static boolean isNotBlank(String str) {
    return !isBlank(str);
  }
}
