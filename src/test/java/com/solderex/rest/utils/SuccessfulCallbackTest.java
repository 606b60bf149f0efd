package com.solderex.rest.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.solderex.AppTest;
import com.solderex.entities.User;
import com.solderex.rest.APIHelper;
import com.solderex.util.AppConfig;

import org.junit.Test;

public class SuccessfulCallbackTest extends AppTest {
    private String outcome;

    /** Records which of the callback's branches was taken. */
    private class Recorder extends SuccessfulCallback<User> {
        Recorder(View view) {
            super(view);
        }

        @Override
        protected void onSuccess(User user) {
            outcome = "success " + user.name;
        }

        @Override
        protected void onFailed(int messageId, String errorCode) {
            outcome = "failed " + messageId + " " + errorCode;
        }

        @Override
        protected void onConnectionFailed() {
            outcome = "offline";
        }
    }

    /**
     * Outcome is reset so waitFor only sees the branch taken by this call, since the callback runs
     * asynchronously.
     */
    private String call(long userId, SuccessfulCallback<User> callback) throws Exception {
        outcome = null;
        APIHelper.create(app).userGet(userId).enqueue(callback);
        waitFor(() -> outcome != null);
        return outcome;
    }

    @Test
    public void splitsSuccessHttpErrorsAndLostConnections() throws Exception {
        long ann = server.state().userByToken(signIn("Ann", "ann@example.com")).id;
        View view = new View(app);
        assertEquals("success Ann", call(ann, new Recorder(view)));
        // An HTTP error passes its status and the whole error body.
        assertEquals("failed 404 {\"errors\":{\"id\":[\"app.errors.id.not_found\"]}}", call(999, new Recorder(view)));
        // Without an override the status reaches onFailed(int).
        assertEquals("404", call(999, new SuccessfulCallback<User>() {
            @Override
            protected void onSuccess(User user) {
            }

            @Override
            protected void onFailed(int messageId) {
                // Without the two-argument override, messageId receives the HTTP status, here 404.
                outcome = String.valueOf(messageId);
            }
        }));

        // No server: offline only when the view's network is down; without a view, or with the
        // network up, it is a failure without a status.
        AppConfig.apiUrl = "http://127.0.0.1:1/";
        // With the network still up, an unreachable server gives status -1 and a null error code,
        // not offline.
        assertEquals("failed -1 null", call(ann, new Recorder(view)));
        // Clearing the active network info makes the view's network report as down.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("offline", call(ann, new Recorder(view)));
        // A null view never yields offline, even with the network down.
        assertEquals("failed -1 null", call(ann, new Recorder(null)));
    }
}
