/*
 * Checks the task list page of the main screen against the stub server. The tests cover paging
 * through 21 tasks, the local cache, the header with events and the user's stats, pull to refresh,
 * and the guarantor icon of a public task after its request ends. They also cover filtering cached
 * tasks while offline. Each test signs in, seeds the server state, starts the main activity and
 * polls with waitFor because loading is asynchronous. iconResId reads a row's icon back through
 * its Robolectric shadow to learn which resource it was made from.
 */
package com.solderex.ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.solderex.R;
import com.solderex.database.DatabaseManager;
import com.solderex.ui.market.MarketActivity;
import com.solderex.ui.profile.PersonEventsActivity;
import com.solderex.ui.tasks.TaskListFragment.FilterPeriod;
import com.solderex.util.DateHelper;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Calendar;

import stubserver.ServerState;

public class TaskListTest extends TasksAppTest {
    @Test
    public void listLoadsPagesCachesThemAndShowsHeaderAndEvents() throws Exception {
        signIn();
        long first = addTask("Task 1", null);
        // Adds 21 tasks in total, one more than a page, so a second page exists.
        for (int i = 2; i <= 21; i++) addTask("Task " + i, null);
        ServerState.Event event = new ServerState.Event();
        event.id = 900;
        event.personId = me;
        event.eventType = "WhipNotification";
        // A primary event for this user appears in the header pager, checked below by its text.
        event.isPrimary = true;
        server.state().events.put(event.id, event);

        MainActivity activity = start();
        RecyclerView list = list(activity);
        // Page 1 holds 20 tasks (plus the footer row); the rest comes with "load more".
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        View more = activity.findViewById(R.id.load_more_button);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The second page adds the one remaining task: 21 tasks plus the footer row make 22.
        waitFor(() -> list.getAdapter().getItemCount() == 22);
        // All 21 tasks are now in the local cache.
        assertEquals(21, DatabaseManager.getHelper().getTasks(FilterPeriod.ALL).size());

        waitFor(() -> texts(activity.findViewById(R.id.task_events)).contains("You got a whip!\nEvents: 1"));
        ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(0).performClick();
        // Tapping the first child of the header pager starts PersonEventsActivity.
        assertEquals(PersonEventsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> ((TextView) activity.findViewById(R.id.gold_text)).length() > 0
                && ((TextView) activity.findViewById(R.id.experience_text)).length() > 0);
        // The expected values are the stats the stub server reports for the user signed in here.
        assertEquals("0 / 50 Novice", ((TextView) activity.findViewById(R.id.experience_text)).getText().toString());
        assertEquals("100 3 0", ((TextView) activity.findViewById(R.id.credits_text)).getText() + " "
                + ((TextView) activity.findViewById(R.id.cards_text)).getText() + " "
                + ((TextView) activity.findViewById(R.id.gold_text)).getText());
        activity.findViewById(R.id.gold_text).performClick();
        // Tapping the gold count opens the market.
        assertEquals(MarketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Pull to refresh reloads page 1 from the server, which replaces the list and the cache.
        server.state().tasks.get(first).name = "Renamed";
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection, so a refresh runs without simulating a pull gesture; this depends on that
        // field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // After the refresh only page 1 is shown again: 20 tasks plus the footer row.
        waitFor(() -> list.getAdapter().getItemCount() == 21 && !swipe.isRefreshing());
        assertEquals("Renamed", DatabaseManager.getHelper().findById(com.solderex.entities.Task.class, first).name);
    }

    @Test
    public void aPublicRowShowsTheGroupIconAgainOnceItsLastRequestIsGone() throws Exception {
        signIn();
        ServerState s = server.state();
        JsonObject ask = new JsonObject();
        ask.addProperty("taskId", publicTask(me, "Run").id);
        // The guarantor is a second user, looked up by the token that addUser returns.
        ask.addProperty("guarantorId", s.userByToken(s.addUser("Bob", "bob@example.com", "secret1")).id);
        s.request(me, ask, false);
        MainActivity activity = start();
        // A pending request shows its count in place of the icon.
        waitFor(() -> row(activity, "Run") != null && iconResId(activity) == -1);

        // Selecting the page again binds the row once more, now with no request.
        synchronized (s) {
            // The change is made while holding the lock on the state object, as the other edits of
            // live server state in these tests are.
            s.requests.values().iterator().next().status = "canceled";
        }
        ViewPager pager = activity.findViewById(R.id.main_pager);
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        // Once no request is pending, the group icon is back on the row.
        waitFor(() -> row(activity, "Run") != null && iconResId(activity) == R.drawable.ic_group);
    }

    /** The resource the row's guarantor icon was made from; -1 for none. */
    private static int iconResId(MainActivity activity) {
        ImageView icon = row(activity, "Run").findViewById(R.id.idGuarantorIcon);
        // getCreatedFromResId gives the resource the drawable was made from; an icon with no
        // drawable gives -1, the value the pending-request check waits for.
        return icon.getDrawable() == null ? -1 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void offlineShowsTheCachedTasksOfTheChosenPeriod() throws Exception {
        signIn();
        Calendar day = Calendar.getInstance();
        // Soon is 3 days out and Later is 23 days out (3 + 20).
        day.add(Calendar.DAY_OF_MONTH, 3);
        addTask("Soon", DateHelper.formatDate(day.getTime()));
        day.add(Calendar.DAY_OF_MONTH, 20);
        addTask("Later", DateHelper.formatDate(day.getTime()));
        MainActivity activity = start();
        waitFor(() -> row(activity, "Soon") != null && row(activity, "Later") != null);

        // With the server stopped and the device offline, the list can only come from the cache.
        server.stop();
        setOffline();
        Spinner filter = activity.findViewById(R.id.filter_spinner);
        TextView empty = activity.findViewById(R.id.empty_text);
        // Neither cached task falls in period 1, so the list is empty and the empty text shows the
        // no-network message.
        filter.setSelection(1);
        String noNetwork = activity.getString(R.string.error_no_network);
        waitFor(() -> empty.getVisibility() == View.VISIBLE && noNetwork.contentEquals(empty.getText()));
        assertEquals(0, list(activity).getAdapter().getItemCount());

        // Period 2 includes the task 3 days out but not the one 23 days out; period 0 includes
        // both.
        filter.setSelection(2);
        waitFor(() -> row(activity, "Soon") != null);
        assertNull(row(activity, "Later"));
        filter.setSelection(0);
        waitFor(() -> row(activity, "Later") != null);
        assertNotNull(row(activity, "Soon"));
    }
}
