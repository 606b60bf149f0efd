/*
 * Shared form validation and Facebook login for the login screens. Each check clears old errors,
 * puts a message and focus on the first field that fails, and returns whether the form may be
 * submitted.
 */
package com.solderex.ui.login;

import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.solderex.base.BackHandlingFragment;
import com.solderex.util.BundleHelper;
import com.solderex.util.StringUtils;

import java.util.Arrays;

public abstract class LoginFormFragment extends BackHandlingFragment {

	/**
	 * Checks whether the email field is correct.
	 *
	 * @return {@code true} if the field is correct, {@code false} otherwise.
	 */
	protected boolean validateEmail(EditText emailField) {
		emailField.setError(null);
		String email = emailField.getText().toString();
		// -1 means no error was found.
		int errorMessage = -1;
		// A blank field is tested first, so it gets the required-field message rather than the
		// format one.
		if (StringUtils.isBlank(email)) {
			errorMessage = 2131755161;
		}
		else if (!BundleHelper.isValidEmail(email)) {
			errorMessage = 2131755165;
		}
		if (errorMessage != -1) {
			emailField.setError(getString(errorMessage));
			emailField.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the form is correct.
	 *
	 * @return {@code true} if the form is correct, {@code false} otherwise.
	 */
	protected boolean validateEmailAndPassword(EditText emailField, EditText passwordField, EditText... extras) {
		// All errors are cleared up front, so none from an earlier attempt survives when an
		// earlier check in this call fails.
		passwordField.setError(null);
		for (EditText extra : extras) {
			extra.setError(null);
		}

		if (!validateEmail(emailField)) {
			return false;
		}

		String password = passwordField.getText().toString();
		int errorMessage = -1;
		if (StringUtils.isBlank(password)) {
			errorMessage = 2131755161;
		}
		else if (password.length() < 6) {
			errorMessage = 2131755166;
		}
		if (errorMessage != -1) {
			passwordField.setError(getString(errorMessage));
			passwordField.requestFocus();
			return false;
		}

		// Extra fields only have to be non-blank and are checked in order; the first blank one
		// gets the error and focus.
		for (EditText extra : extras) {
			if (StringUtils.isBlank(extra.getText().toString())) {
				extra.setError(getString(2131755161));
				extra.requestFocus();
				return false;
			}
		}

		return true;
	}

	@Override
	public String getTitle() {
		return null;
	}

	protected void loginWithFacebook() {
		LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email", "user_friends"));
	}
}
