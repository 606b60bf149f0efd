package com.solderex.rest.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.ui.login.LoginActivity;
import com.solderex.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogoutTest extends AppTest {
    @Test
    public void logoutClearsTheSessionEvenWhenTheServerCallFails() throws Exception {
        String token = signIn("Ann", "ann@example.com");
        // A user id and a device entry are saved so their removal can be checked; getUserId
        // returns -1 once cleared.
        Prefs.saveUserId(app, 7);
        Prefs.save(app, app.getString(R.string.pref_device_device), "{}");
        logOut();
        // The server no longer knows the old token, so the session ended there as well.
        assertNull(server.state().userByToken(token));
        assertEquals(-1, Prefs.getUserId(app));
        assertFalse(Prefs.contains(app, app.getString(R.string.pref_device_device)));

        // the server refuses a token it does not know
        Prefs.saveToken(app, "stale");
        logOut();

        // offline, the server cannot be reached
        signIn("Bob", "bob@example.com");
        // Both the server and the network are gone, so the logout call cannot succeed.
        server.stop();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logOut();
    }

    /** Logs out from the settings screen and checks that the sign-in screen follows. */
    private void logOut() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.settings_logout).performClick();
        // Logout finishes asynchronously; the activity finishing marks its end.
        waitFor(() -> activity.isFinishing());
        assertFalse(Prefs.isAuthed(app));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // the login screen starts a new task in place of the signed-in screens
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags must be set; other flags may be present too.
        assertEquals(flags, login.getFlags() & flags);
    }
}
