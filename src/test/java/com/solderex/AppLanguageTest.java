/*
 * Checks how the app chooses its language. With no saved choice, the system locale is mapped to a
 * supported language, saved in Prefs and applied to the resources' configuration. A saved choice
 * overrides the system locale.
 */
package com.solderex;

import static org.junit.Assert.assertEquals;

import com.solderex.rest.utils.Prefs;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Locale;

public class AppLanguageTest extends AppTest {
    @Test
    @Config(qualifiers = "de-rAT")
    public void atStartTheSystemLanguageIsChosenAndSaved() {
        assertEquals("de", Prefs.getLang(app));
        assertEquals(new Locale("de"), app.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void savedChoiceWinsThenExactThenPrefixThenRussianOrEnglish() {
        assertEquals("ru", languageFor("ru", new Locale("de", "DE")));
        assertEquals("ru", languageFor(null, new Locale("ru")));
        // de-CH has no exact match, so its language prefix de is taken.
        assertEquals("de", languageFor(null, new Locale("de", "CH")));
        // uk-UA is expected to end up on Russian, while the French locale below ends up on
        // English.
        assertEquals("ru", languageFor(null, new Locale("uk", "UA")));
        assertEquals("en", languageFor(null, Locale.FRANCE));
    }

    /** The language applyLocale picks with this saved choice (or none) and system locale. */
    private String languageFor(String saved, Locale system) {
        Prefs.save(app, app.getString(R.string.pref_lang), saved);
        Locale.setDefault(system);
        SoldeRexApplication.applyLocale(app);
        assertEquals(Locale.getDefault(), app.getResources().getConfiguration().getLocales().get(0));
        return Prefs.getLang(app);
    }
}
