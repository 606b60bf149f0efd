/*
 * Applies the app's display language and starts app-wide services when the process starts.
 * onCreate sets up Crashlytics, applies the locale, then initializes DatabaseManager. The locale
 * is applied again on every configuration change, and the database is released in onTerminate.
 * applyLocale is static, so any code holding a Context can call it. It uses the saved language if
 * there is one; otherwise it picks one from the supported list, stores it and applies it.
 */
package com.solderex;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.crashlytics.android.Crashlytics;
import com.solderex.database.DatabaseManager;
import com.solderex.rest.utils.Prefs;
import com.solderex.util.LocaleHelper;
import com.solderex.util.StringUtils;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class SoldeRexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        applyLocale(this);

        DatabaseManager.init(getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset the resources to the system locale, so the chosen
        // language is set again each time.
        applyLocale(this);
    }

    @Override
    public void onTerminate() {
        DatabaseManager.release();
        super.onTerminate();
    }

    public static void applyLocale(Context context) {
        String langCode = Prefs.getLang(context);
        if (StringUtils.isBlank(langCode)) {
            String defaultLang = Locale.getDefault().toString();
            String[] langs = context.getResources().getStringArray(R.array.app_lang_code);
            for (String lang : langs) {
                // Exact pass: a supported code matches only when its Locale form equals the whole
                // default string. So "de" matches a default of "de" but not "de_AT", which is left
                // for the prefix pass below.
                if (defaultLang.equals(new Locale(lang).toString()) ||
                        // to address defaulted language Hebrew
                        (lang.equals("he") && defaultLang.equals(new Locale("iw").toString())) ||
                        (lang.equals("id") && defaultLang.equals(new Locale("in").toString())) ||
                        // to address defaulted language Norwegian
                        (lang.equals("no") && defaultLang.equals(new Locale("nb").toString()))
                        ) {
                    langCode = lang;
                    break;
                }
            }
            if (StringUtils.isBlank(langCode)) {
                for (String lang : langs) {
                    // Prefix pass: the first array entry that begins the default wins, e.g. a
                    // default of "de_AT" picks "de", so the order of R.array.app_lang_code decides
                    // between overlapping codes.
                    if (defaultLang.startsWith(lang) ||
                            // to address same default language Hebrew
                            (lang.equals("he") && defaultLang.startsWith("iw")) ||
                            (lang.equals("id") && defaultLang.startsWith("in")) ||
                            // to address same default language Norwegian
                            (lang.equals("no") && defaultLang.startsWith("nb"))
                            ) {
                        langCode = lang;
                        break;
                    }
                }
            }
            // no supported language matched: fall back to Russian or English
            if (StringUtils.isBlank(langCode)) {
                if (LocaleHelper.fallsBackToRussian(Locale.getDefault().getLanguage()))
                    langCode = "ru";
                else
                    langCode = "en";
            }
            // Storing the detected code means later calls take the saved value and skip detection
            // entirely.
            Prefs.save(context, context.getString(R.string.pref_lang), langCode);
        }
        LocaleHelper.setLocale(context, langCode);
    }
}
