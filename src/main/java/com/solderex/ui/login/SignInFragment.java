/*
 * Email sign-in screen. attemptLogin validates the fields, disables the form through setLoading
 * and sends the credentials together with the Firebase token. Success saves the auth token and
 * hands over to LoginActivity.revealAndProceed, while failure restores the form and reports the
 * error. Sign-up and password reset are stacked on top as fragments that receive the typed email,
 * and the Facebook button starts the shared Facebook login.
 */
package com.solderex.ui.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.util.BundleHelper;
import com.solderex.util.FirebaseHelper;
import com.solderex.util.ViewUtils;
import com.solderex.rest.APIHelper;
import com.solderex.rest.auth.ParamAuthEmail;
import com.solderex.rest.auth.ResponseAuth;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.Prefs;
import com.solderex.rest.utils.SuccessfulCallback;

public class SignInFragment extends LoginFormFragment {
	private AutoCompleteTextView emailField;
	private EditText passwordField;
	private View loginButton;
	private View progressView;
	private View signUpButton;
	private View facebookButton;
	private View forgotPasswordButton;
	/**
	 * The pending login request, kept so onDestroyView can cancel it.
	 */
	private retrofit2.Call loginCall;

	private void attemptLogin() {
		// The keyboard is hidden even when validation then fails.
		ViewUtils.hideKeyboard(emailField);
		if (!validateEmailAndPassword(emailField, passwordField)) {
			return;
		}
		setLoading(true);
		// The first field is always null for email sign-in.
		ParamAuthEmail auth = new ParamAuthEmail(
			null,
			emailField.getText().toString(),
			passwordField.getText().toString(),
			FirebaseHelper.getFirebaseToken());
		loginCall = APIHelper.create(getContext()).authLogin(auth);
		loginCall.enqueue(new SuccessfulCallback<ResponseAuth>(emailField) {
			@Override
			protected void onSuccess(ResponseAuth body) {
				// Cleared before the isAdded() check so a late response still releases the call.
				loginCall = null;
				if (SignInFragment.this.isAdded()) {
					Prefs.saveToken(SignInFragment.this.getContext(), body.token);
					setLoading(false);
					((LoginActivity) SignInFragment.this.getActivity()).revealAndProceed(false);
				}
			}

			@Override
			protected void onConnectionFailed() {
				// This override only restores the form.
				resetLoadingState();
			}

			@Override
			protected void onFailed(int errorCode, String msg) {
				resetLoadingState();
				// Error code 422 is shown as an error on the password field; any other code shows
				// the API's message in a snackbar.
				if (errorCode == 422) {
					passwordField.setError(SignInFragment.this.getString(2131755164));
					passwordField.requestFocus();
				}
				else {
					Snackbar.make(passwordField, ApiError.getErrorMessage(msg), Snackbar.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected int getLayoutResId() {
		return 2131492953;
	}

	/**
	 * The call reference is dropped even after detach, but views are touched only while the
	 * fragment is added.
	 */
	private void resetLoadingState() {
		loginCall = null;
		if (!isAdded()) {
			return;
		}
		setLoading(false);
	}

	/**
	 * True shows the spinner and disables every input, false does the reverse.
	 */
	private void setLoading(final boolean loading) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		// Visibility is set before the fade so a fade-in can be seen, and again when it ends so
		// the spinner is left invisible after a fade-out.
		progressView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		progressView.animate()
			.setDuration(shortAnimTime)
			.alpha(loading ? 1.0f : 0.0f)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					progressView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
				}
			});
		// Every input and button is disabled while loading, which blocks a second submission.
		emailField.setEnabled(!loading);
		passwordField.setEnabled(!loading);
		loginButton.setEnabled(!loading);
		signUpButton.setEnabled(!loading);
		facebookButton.setEnabled(!loading);
		forgotPasswordButton.setEnabled(!loading);
	}

	private void showFragment(Fragment fragment) {
		ViewUtils.hideKeyboard(passwordField);
		// The password is wiped and errors cleared before leaving, so returning via back shows an
		// empty password field.
		passwordField.setText("");
		emailField.setError(null);
		passwordField.setError(null);
		// The typed email goes to the next screen under "auth_email".
		fragment.setArguments(BundleHelper.bundleOf("auth_email", emailField.getText().toString()));
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(2130772002, 2130772003,
			2130772002, 2130772003);
		// The new fragment is added over this one and put on the back stack, so back removes it
		// and shows this form again.
		transaction.add(R.id.container, fragment, null);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The pending request is cancelled along with the view.
		if (loginCall != null) {
			loginCall.cancel();
		}
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		emailField = view.findViewById(R.id.email);
		passwordField = view.findViewById(R.id.password);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's done action, or an enter key event (IME_NULL), submits the form.
				if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		loginButton = view.findViewById(R.id.email_sign_in_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		progressView = view.findViewById(R.id.login_progress);
		signUpButton = view.findViewById(R.id.sign_up);
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(new RegisterFragment());
			}
		});
		// Focus goes to the form container, not to the email field.
		view.findViewById(R.id.login_form).requestFocus();
		facebookButton = view.findViewById(R.id.login_facebook);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loginWithFacebook();
			}
		});
		forgotPasswordButton = view.findViewById(R.id.forgot_password);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(new PasswordResetFragment());
			}
		});
	}
}
