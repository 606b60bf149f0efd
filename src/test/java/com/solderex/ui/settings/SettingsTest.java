/*
 * Walks the settings screen reached from the profile menu: the task-language filter dialog, the
 * tutorial replay, and the app language list. Each step is checked against what it stores or
 * starts, not just the UI. The shared state read back after each click is the preferences held by
 * Prefs, the started intent and the application's locale.
 */
package com.solderex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.rest.utils.Prefs;
import com.solderex.ui.profile.ProfileActivity;
import com.solderex.ui.tutorial.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class SettingsTest extends AppTest {
    @Test
    public void settingsChangeTaskLanguagesReplayTheTutorialAndSwitchTheAppLanguage() throws Exception {
        signIn("Ann", "ann@example.com");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        shadowOf(profile).clickMenuItem(R.id.action_settings);
        // The menu click only records the intent. The settings screen is built from that intent,
        // so it starts the way the app would start it.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // with no filter saved the app language is ticked; ticking Russian adds it
        activity.findViewById(R.id.settings_tasks_languages).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> dialog.getListView().isItemChecked(0));
        // Row 0 is already ticked as the app language, and clicking row 1 adds Russian, giving the
        // set {en, ru} once the positive button confirms it.
        click(dialog.getListView(), 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(new HashSet<>(Arrays.asList("en", "ru")), Prefs.getTasksFilterLanguages(app));

        activity.findViewById(R.id.settings_tutorial).performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial is told it came from settings through the param_from_settings extra, which
        // reads as false when absent.
        assertTrue(tutorial.getBooleanExtra("param_from_settings", false));

        activity.findViewById(R.id.settings_language).performClick();
        // Picking row 2 applies at once, with no confirm button, and changes both the stored code,
        // de, and the first locale of the configuration.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 2);
        assertEquals("de", Prefs.getLang(app));
        assertEquals(new Locale("de"), app.getResources().getConfiguration().getLocales().get(0));
    }

    private static void click(ListView list, int position) {
        // A real row view built by the adapter is passed, so listeners that read the clicked view
        // get one. The position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
