package com.solderex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.solderex.entities.Task;
import com.solderex.rest.utils.Prefs;
import com.solderex.ui.tasks.EditTaskActivity;
import com.solderex.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ServerState;
import stubserver.StubServer;

/** Runs the real app under Robolectric against the stand-in server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Robolectric resets Android between tests, not Material's SnackbarManager: a snackbar that
        // the last test left showing would never time out, and the next snackbar would wait for it.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        server = StubServer.start();
        AppConfig.apiUrl = server.url();
        app = RuntimeEnvironment.getApplication();
        // As Android does at start, create the content providers the manifest declares
        // (Facebook's and Picasso's initialise their libraries there).
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Creates an account on the server and stores its token, as a sign-in would. */
    protected String signIn(String name, String email) {
        String token = server.state().addUser(name, email, "secret1");
        Prefs.saveToken(app, token);
        return token;
    }

    /** A public task of the owner's on the server, whipped all day, as the app keeps it locally. */
    protected Task publicTask(long owner, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        Task task = new Task();
        task.id = (Long) ((Map<?, ?>) server.state().createTask(owner, body)).get("taskId");
        task.isPublic = true;
        JsonObject window = new JsonObject();
        window.addProperty("remindTimeBegin", "00:00:00");
        window.addProperty("remindTimeEnd", "23:59:59");
        server.state().setPublic(owner, task.id, window);
        return task;
    }

    /** Makes the user the guarantor of as many tasks as a user without premium may be. */
    protected void busyAsGuarantor(long user) {
        ServerState s = server.state();
        synchronized (s) {
            for (long id = 100; id < 100 + ServerState.GUARANTORSHIPS_LIMIT; id++) {
                ServerState.Guarantorship busy = new ServerState.Guarantorship();
                busy.id = id;
                busy.guarantorId = user;
                s.guarantorships.put(id, busy);
            }
        }
    }

    /** An unread event on the server, sent by one user to another, with one parameter. */
    protected void addEvent(long to, long from, String type, String message, String key, String value) {
        ServerState.Event e = new ServerState.Event();
        e.id = 1000 + server.state().events.size();
        e.personId = to;
        e.eventPersonId = from;
        e.eventType = type;
        e.message = message;
        e.dateCreate = "2024-01-02 10:00:00";
        e.parameters.put(key, value);
        server.state().events.put(e.id, e);
    }

    /** The task's edit screen, started as the app starts it; a new task's without one. */
    protected EditTaskActivity openTask(Task task) {
        Intent intent = new Intent(app, EditTaskActivity.class);
        if (task != null) {
            intent.putExtra("param_entity", task);
        }
        return Robolectric.buildActivity(EditTaskActivity.class, intent).setup().get();
    }

    /** The task's edit screen with the guarantor list opened from its "no guarantor" line. */
    protected EditTaskActivity openGuarantorList(Task task) throws Exception {
        EditTaskActivity activity = openTask(task);
        View noGuarantor = activity.findViewById(R.id.text_no_guarantor);
        waitFor(() -> noGuarantor.isShown());
        noGuarantor.performClick();
        return activity;
    }

    /**
     * Runs the main looper (Retrofit's callbacks, posted and delayed work), letting the clock go
     * on, until the condition holds.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /**
     * Waits until no snackbar shows under the view. A snackbar shown meanwhile would wait for it,
     * and Material holds a waiting snackbar only weakly: a garbage collection drops it.
     */
    protected void waitForNoSnackbar(View root) throws Exception {
        waitFor(() -> !hasSnackbar(root));
    }

    private static boolean hasSnackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasSnackbar(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The global layout listeners on the activity's window, where a keyboard watcher adds one. */
    protected static int layoutListeners(Activity activity) throws Exception {
        ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(observer);
        if (listeners == null) {
            return 0;
        }
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (Integer) size.invoke(listeners);
    }

    /** The visible texts under a view, one string. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
