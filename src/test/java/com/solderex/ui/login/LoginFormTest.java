/*
 * Checks client-side validation in LoginActivity's sign-in and registration forms. Empty and
 * malformed fields get error texts one field at a time, and no account reaches the stub server.
 */
package com.solderex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.solderex.AppTest;
import com.solderex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginFormTest extends AppTest {
    @Test
    public void formsFlagTheFirstWrongFieldBeforeSendingAnything() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        View submit = activity.findViewById(R.id.email_sign_in_button);
        String required = activity.getString(R.string.error_field_required);

        // On an empty form, the email field is checked first.
        submit.performClick();
        assertEquals(required, String.valueOf(email.getError()));
        // An address with no "@" counts as invalid.
        email.setText("ann.example.com");
        submit.performClick();
        assertEquals(activity.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        email.setText("ann@example.com");
        submit.performClick();
        // A valid email clears its error; only then is the empty password flagged.
        assertNull(email.getError());
        assertEquals(required, String.valueOf(password.getError()));
        // Five characters are rejected as a password, while "secret1" (seven) passes in the other
        // tests.
        password.setText("12345");
        submit.performClick();
        assertEquals(activity.getString(R.string.error_invalid_password), String.valueOf(password.getError()));

        // registration also needs a name
        activity.findViewById(R.id.sign_up).performClick();
        waitFor(() -> activity.findViewById(R.id.register_name) != null);
        ((EditText) activity.findViewById(R.id.register_password)).setText("secret1");
        // Ticking the terms checkbox enables the register button, so the click reaches validation.
        activity.findViewById(R.id.checkbox).performClick();
        activity.findViewById(R.id.register_submit).performClick();
        assertEquals(required, String.valueOf(((EditText) activity.findViewById(R.id.register_name)).getError()));
        // Validation stopped the form before any request, so the stub server holds no users.
        assertTrue(server.state().users.isEmpty());
    }
}
