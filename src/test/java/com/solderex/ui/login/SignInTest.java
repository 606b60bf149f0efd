/*
 * Signs into LoginActivity as a stub user. A wrong password leaves an error on the password field
 * and starts nothing. The right one finishes the activity, opens MainActivity and stores a token
 * that the server maps back to the same user.
 */
package com.solderex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.rest.utils.Prefs;
import com.solderex.ui.tasks.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTest {
    @Test
    public void signInChecksThePasswordThenOpensTheMainScreen() throws Exception {
        server.state().addUser("Ann", "ann@example.com", "secret1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.email);
        final EditText password = activity.findViewById(R.id.password);

        email.setText("ann@example.com");
        // Ann's stored password is "secret1", so this one is refused by the server.
        password.setText("wrong-password");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(() -> password.getError() != null);
        assertEquals(activity.getString(R.string.error_incorrect_password), password.getError().toString());
        // A failed sign-in must not start any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        password.setText("secret1");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The token kept in Prefs identifies the signed-in user to the server.
        assertEquals(server.state().userByToken(Prefs.getToken(activity)).email, "ann@example.com");
    }
}
