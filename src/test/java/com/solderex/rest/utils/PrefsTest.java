/*
 * Checks two Prefs rules: needUpdateDevice is true only while signed in and the current Device
 * differs from the registered one, and an empty task-language filter reads back as the app
 * language.
 */
package com.solderex.rest.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.entities.Device;
import com.solderex.sync.DeviceRegisterTask;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;

public class PrefsTest extends AppTest {
    @Test
    public void deviceNeedsAnUpdateWhenSignedInAndItDiffersFromTheRegisteredOne() throws Exception {
        // Not signed in, so no update is needed even though no device was ever registered.
        assertFalse(Prefs.needUpdateDevice(app, new Device(app)));
        signIn("Ann", "ann@example.com");
        assertTrue(Prefs.needUpdateDevice(app, new Device(app)));

        new DeviceRegisterTask(app).execute();
        // After DeviceRegisterTask, a fresh Device matches the registered one, and the server
        // holds the app language.
        waitFor(() -> !Prefs.needUpdateDevice(app, new Device(app)));
        assertEquals(Prefs.getLang(app), server.state().userByEmail("ann@example.com").language);

        Prefs.save(app, app.getString(R.string.pref_lang), "de");
        // Changing only the language makes a fresh Device differ again.
        assertTrue(Prefs.needUpdateDevice(app, new Device(app)));
    }

    @Test
    public void withAnEmptyFilterTheTaskLanguagesFollowTheAppLanguage() {
        Prefs.saveTasksFilterLanguages(app, new HashSet<String>());
        Prefs.save(app, app.getString(R.string.pref_lang), "de");
        assertEquals(Collections.singleton("de"), Prefs.getTasksFilterLanguages(app));
        Prefs.save(app, app.getString(R.string.pref_lang), "ru");
        // The fallback follows each later language change, so it is worked out on read rather than
        // stored.
        assertEquals(Collections.singleton("ru"), Prefs.getTasksFilterLanguages(app));
    }
}
