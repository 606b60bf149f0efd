package com.solderex.ui.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.R;

import org.robolectric.Robolectric;

import java.util.Map;

/** Helpers for the main screen's tests: the signed-in user's tasks, the screen and its rows. */
public abstract class TasksAppTest extends AppTest {
    /**
     * Id of the signed-in user. It is 0 until signIn runs.
     */
    protected long me;

    protected void signIn() {
        me = server.state().userByToken(signIn("Ann", "ann@example.com")).id;
    }

    /** A task of the signed-in user on the server; returns its id. */
    protected long addTask(String name, String dateBegin) {
        JsonObject task = new JsonObject();
        task.addProperty("name", name);
        // A null date is sent as a JSON null property, which makes the task undated.
        task.addProperty("dateBegin", dateBegin);
        // Relies on createTask returning a map whose "taskId" is a Long.
        return (Long) ((Map<?, ?>) server.state().createTask(me, task)).get("taskId");
    }

    /** Opens the main screen; its task list loads after the first layout. */
    protected MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** The shown row of the task with this name, or null; not a row that an animation removes. */
    protected static View row(MainActivity activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Null for positions not laid out, so only shown rows are found.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // The name must be the row's first text and end at a line break, so "Task 1" does not
            // match "Task 10".
            if (holder != null && texts(holder.itemView).startsWith(name + "\n")) {
                return holder.itemView;
            }
        }
        return null;
    }

    protected void setOffline() {
        // No active network info makes the app see itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
