/*
 * Turns an app language code into a Locale and applies it as the JVM default and to one Context's
 * resource configuration. It also tells whether a code belongs to the set that falls back to
 * Russian.
 */
package com.solderex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class LocaleHelper {

  /**
   * Languages that fall back to Russian; the codes are matched exactly as written.
   */
  private static final Set<String> russianFallbackLanguages = new HashSet<>(Arrays.asList(
    "ru", "uk", "be", "kk", "uz", "ky", "az"
  ));

  @SuppressWarnings("deprecation")
  public static void setLocale(Context context, String language) {
    Locale locale;

    // Codes written as "xx_YY" are split by hand, because new Locale("pt_BR") would treat the
    // whole string as a language. Any other code, such as "de", is used directly as the language.
    if ("zh_CN".equals(language)) {
      locale = Locale.SIMPLIFIED_CHINESE;
    } else if ("zh_TW".equals(language)) {
      locale = Locale.TRADITIONAL_CHINESE;
    } else if ("pt_BR".equals(language)) {
      locale = new Locale("pt", "BR");
    } else if ("pt_PT".equals(language)) {
      locale = new Locale("pt", "PT");
    } else if ("lv_LV".equals(language)) {
      locale = new Locale("lv", "LV");
    } else if ("ta_IN".equals(language)) {
      locale = new Locale("ta", "IN");
    } else if ("te_IN".equals(language)) {
      locale = new Locale("te", "IN");
    } else if ("kn_IN".equals(language)) {
      locale = new Locale("kn", "IN");
    } else {
      locale = new Locale(language);
    }

    Locale.setDefault(locale);
    Configuration config = new Configuration();

    // API 24 and later take a LocaleList; older versions set the deprecated locale field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      config.setLocales(new LocaleList(locale));
    } else {
      config.locale = locale;
    }

    Resources resources = context.getResources();
    // Only the Resources of the given context are updated.
    resources.updateConfiguration(config, resources.getDisplayMetrics());
  }

  public static boolean fallsBackToRussian(String language) {
    // Exact, case-sensitive membership, so "ru" matches but "ru_RU" and "RU" do not.
    return russianFallbackLanguages.contains(language);
  }
}
