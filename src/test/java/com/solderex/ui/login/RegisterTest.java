/*
 * Covers two registration cases in LoginActivity against the stub server. The first accepts the
 * terms through the policy dialog and submits an existing email. It then registers a fresh one and
 * checks the activity finishes into the tutorial, with the new user's token saved and the terms
 * acceptance recorded. The second leaves the screen while a signup with a taken email is running.
 * It then waits for the detached form's checkbox state to read false.
 */
package com.solderex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.rest.utils.Prefs;
import com.solderex.ui.tutorial.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ServerState;

public class RegisterTest extends AppTest {
    @Test
    public void registerAfterAcceptingTheTermsOpensTheTutorial() throws Exception {
        // Bob exists so that the first submit collides with his email.
        server.state().addUser("Bob", "bob@example.com", "secret1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText("bob@example.com");
        activity.findViewById(R.id.sign_up).performClick();
        waitFor(() -> activity.findViewById(R.id.register_email) != null);
        final EditText email = activity.findViewById(R.id.register_email);
        assertEquals("bob@example.com", email.getText().toString());
        // The register button stays disabled until the terms are accepted.
        assertFalse(activity.findViewById(R.id.register_submit).isEnabled());

        activity.findViewById(R.id.privacy_terms_button).performClick();
        // The positive button accepts the terms, which ticks the checkbox.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((CheckBox) activity.findViewById(R.id.checkbox)).isChecked());
        assertTrue(activity.findViewById(R.id.register_submit).isEnabled());

        ((EditText) activity.findViewById(R.id.register_name)).setText("Rob");
        ((EditText) activity.findViewById(R.id.register_password)).setText("secret2");
        activity.findViewById(R.id.register_submit).performClick();
        waitFor(() -> email.getError() != null);
        // A taken email is reported on the email field; name and password stay as typed.
        assertEquals(activity.getString(R.string.error_user_exists), email.getError().toString());

        email.setText("rob@example.com");
        activity.findViewById(R.id.register_submit).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ServerState.User user = server.state().userByToken(Prefs.getToken(activity));
        assertEquals("Rob", user.name);
        assertEquals("rob@example.com", user.email);
        // Polled rather than asserted, so the test does not rely on the terms flag reaching the
        // server before the activity finishes.
        waitFor(() -> user.termsAccepted);
    }

    @Test
    public void anErrorArrivingAfterTheScreenIsGoneIsIgnored() throws Exception {
        server.state().addUser("Bob", "bob@example.com", "secret1");
        // The controller is kept so the test can drive the activity's lifecycle below.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.email)).setText("bob@example.com");
        activity.findViewById(R.id.sign_up).performClick();
        waitFor(() -> activity.findViewById(R.id.register_email) != null);
        // A reference to the fragment is held so it can still be queried after the activity is
        // destroyed.
        RegisterFragment form = (RegisterFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RegisterFragment).findFirst().get();
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        ((EditText) activity.findViewById(R.id.register_name)).setText("Rob");
        ((EditText) activity.findViewById(R.id.register_password)).setText("secret2");
        activity.findViewById(R.id.register_submit).performClick();
        // The user leaves while the signup runs; the server's 422 then finds the form detached.
        screen.pause().stop().destroy();
        // Bob's email is taken, so the server answers with an error after the destroy, and the
        // test polls until the form reports unchecked.
        waitFor(() -> !form.isChecked());
    }
}
