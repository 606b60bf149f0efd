/*
 * Seeds Ann's event feed on the stub server and drives PersonEventsActivity through paging and
 * taps. Twenty fillers plus one event about a task that does not exist are added directly. A
 * guarantor request, a request on Bob's task and a whip then go through ServerState, which adds
 * their events. The feed shows 21 items, 25 after load more, and the four newest are tapped in
 * turn, each checked for where it leads.
 */
package com.solderex.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.entities.Task;
import com.solderex.guarantor.GuarantorWhipFragment;
import com.solderex.ui.surety.SuretyFragment;
import com.solderex.ui.tasks.EditTaskActivity;

import org.junit.Test;
import org.robolectric.Robolectric;


import stubserver.ServerState;

public class EventsTest extends AppTest {
    @Test
    public void theFeedPagesAndOpensWhatAnEventIsAbout() throws Exception {
        final ServerState s = server.state();
        final long ann = s.userByToken(signIn("Ann", "ann@example.com")).id;
        long bob = s.userByToken(s.addUser("Bob", "bob@example.com", "secret1")).id;
        for (int i = 0; i < 20; i++) {
            addEvent(ann, bob, "ContinueGuarantorshipNotification", "Filler " + i, "taskName", "Old");
        }
        // No task has id 999; this is the event tapped last.
        addEvent(ann, bob, "NewGuarantorNotification", "Gone", "taskId", "999");
        long annTask = publicTask(ann, "Run daily").id;
        // Ann asks Bob to guarantee her task, and Bob accepts.
        s.request(ann, json("{taskId:" + annTask + ",guarantorId:" + bob + "}"), false);
        s.accept(bob, lastRequest());
        long bobTask = publicTask(bob, "Read a book").id;
        // A request on Bob's task with no guarantor; its acceptance gives the event tapped at
        // position 1.
        s.request(ann, json("{taskId:" + bobTask + "}"), true);
        s.accept(bob, lastRequest());
        // Bob whips on the first guarantorship in the map's iteration order, using card 1.
        s.whip(bob, s.guarantorships.values().iterator().next().id, json("{cardId:1}"));

        final PersonEventsActivity activity = Robolectric.buildActivity(PersonEventsActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The first page holds 21 items; load more brings it to 25.
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        activity.findViewById(R.id.load_more_button).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 25);

        tap(list, 0); // the whip: marked read, its dialog opens
        waitFor(() -> s.eventsOf(ann).stream().filter(e -> e.eventType.equals("WhipNotification")).allMatch(e -> e.isRead));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GuarantorWhipFragment));

        tap(list, 1); // a new executor: the surety screen of Bob's task
        waitFor(() -> activity.findViewById(R.id.surety_task_name) != null && texts(activity.findViewById(R.id.surety_task_name)).contains("Read a book"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SuretyFragment);
        // Back pops the surety screen so the list is usable again.
        activity.onBackPressed();

        tap(list, 2); // a new guarantor: the task opens
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTaskActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Run daily", ((Task) edit.getSerializableExtra("param_entity")).name);

        tap(list, 3); // the task is gone
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.error_task_not_found)));
    }

    /**
     * The list only holds view holders for laid-out rows, so it scrolls first. Idling the main
     * looper lets layout run before the holder is looked up.
     */
    private void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }


    /**
     * reduce keeps the last value in the map's iteration order.
     */
    private long lastRequest() {
        return server.state().requests.values().stream().reduce((a, b) -> b).get().id;
    }

    /**
     * Gson parses the unquoted keys used in the strings above.
     */
    private static JsonObject json(String text) {
        return new Gson().fromJson(text, JsonObject.class);
    }
}
