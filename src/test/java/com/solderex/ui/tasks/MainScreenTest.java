/*
 * Drives the main screen end to end on Robolectric. It seeds three tasks with different dates and
 * a stored notification, then starts the activity with that notification's id and checks that the
 * title notification dialog and its fragment appear. It then sends a new intent for an id with no
 * stored row and checks that no dialog opens. Last, it checks the four tabs, the default page, the
 * period filter and switching to the Leaderboard tab. All steps share one activity and must run in
 * this order, because the second dialog check depends on the dialog record being reset after the
 * first.
 */
package com.solderex.ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solderex.R;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.NotificationData;
import com.solderex.guarantor.TitleNotificationFragment;
import com.solderex.util.DateHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

public class MainScreenTest extends TasksAppTest {
    @Test
    public void tabsFilterAndTheNotificationItWasStartedFor() throws Exception {
        signIn();
        Calendar day = Calendar.getInstance();
        addTask("Today's", DateHelper.formatDate(day.getTime()));
        // Five days on falls inside the week period but not inside today's, so the three tasks
        // (today, five days on, undated) tell the filter options apart.
        day.add(Calendar.DAY_OF_MONTH, 5);
        addTask("This week's", DateHelper.formatDate(day.getTime()));
        addTask("Undated", null);
        NotificationData data = new NotificationData();
        data.id = 7L;
        data.date = DateHelper.formatDateTimeIso(new Date());
        // The payload's currentTitle "Master" is the text looked for in the dialog below.
        data.dataAsJson = "{\"type\":\"NewTitle\",\"currentTitle\":\"Master\",\"currentTitleId\":\"4\"}";
        DatabaseManager.getHelper().save(data, NotificationData.class);

        // The extra carries 7, the id saved above, so the activity finds the stored notification.
        Intent intent = new Intent(app, MainActivity.class).putExtra("param_notification_id", 7);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Master"));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TitleNotificationFragment));

        // A notification that is no longer stored opens nothing.
        ShadowDialog.reset();
        // Id 8 was never saved, so this intent has no notification to open.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("param_notification_id", 8));
        // Waiting for the undated row lets the new intent be handled before checking that no
        // dialog appeared.
        waitFor(() -> row(activity, "Undated") != null);
        assertNull(ShadowDialog.getLatestDialog());

        TabLayout tabs = activity.findViewById(R.id.layout_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Public tasks Tasks Achievements Leaderboard", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
        ViewPager pager = activity.findViewById(R.id.main_pager);
        // Index 1 is the Tasks tab, the page the screen opens on, which matches the title check.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Tasks", activity.getTitle().toString());

        Spinner filter = activity.findViewById(R.id.filter_spinner);
        // As the checks show, selection 1 keeps only today's task and selection 2 adds the task
        // five days out; both leave out the undated task.
        filter.setSelection(1);
        waitFor(() -> row(activity, "Undated") == null && row(activity, "Today's") != null);
        assertNull(row(activity, "This week's"));
        filter.setSelection(2);
        waitFor(() -> row(activity, "This week's") != null);
        assertNull(row(activity, "Undated"));
        tabs.getTabAt(3).select();
        // The title follows the selected tab, so it changes to the fourth tab's name.
        waitFor(() -> "Leaderboard".contentEquals(activity.getTitle()));
    }
}
