/*
 * Runs the forgot-password flow of LoginActivity against the stub server. An unknown email is
 * refused, and a known one gets a reset code and reveals the code field. The code plus a new
 * password then change the stored password. The reset form is prefilled from the sign-in email
 * field and closes after success.
 */
package com.solderex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import com.solderex.AppTest;
import com.solderex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PasswordResetTest extends AppTest {
    @Test
    public void resetSendsACodeThenSetsTheNewPassword() throws Exception {
        server.state().addUser("Ann", "ann@example.com", "secret1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText("nobody@example.com");
        activity.findViewById(R.id.forgot_password).performClick();
        waitFor(() -> activity.findViewById(R.id.auth_email) != null);
        final EditText email = activity.findViewById(R.id.auth_email);
        final View code = activity.findViewById(R.id.auth_reset_code);
        assertEquals("nobody@example.com", email.getText().toString());

        // The first submit asks the server for a code; an unknown address comes back as an error
        // on the email field.
        activity.findViewById(R.id.auth_submit).performClick();
        waitFor(() -> email.getError() != null);
        assertEquals(activity.getString(R.string.error_email_unknown), email.getError().toString());

        email.setText("ann@example.com");
        activity.findViewById(R.id.auth_submit).performClick();
        // The code field appears only after a code was sent.
        waitFor(() -> code.getVisibility() == View.VISIBLE);
        // The email field is locked so the code stays tied to that address.
        assertFalse(email.isEnabled());

        ((EditText) code).setText(server.state().resetCode("ann@example.com"));
        ((EditText) activity.findViewById(R.id.auth_password)).setText("newpass1");
        activity.findViewById(R.id.auth_submit).performClick();
        String changed = activity.getString(R.string.auth_password_changed);
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(changed));
        assertEquals("newpass1", server.state().userByEmail("ann@example.com").password);
        // The reset form is removed once the password has changed.
        waitFor(() -> activity.findViewById(R.id.auth_email) == null);
    }
}
