/*
 * Runs a two-step password recovery form. The first submit sends the entered email through
 * authRestore, and on success reveals the code and new-password fields, locks the email and sets
 * resetMode. The next submit sends the code and the new password through authReset, then leaves by
 * popping the back stack. The in-flight call is kept in request, which submit sets, each callback
 * clears, and isChecked reports. onViewCreated must run first because it binds every view the
 * other methods use and ends in step one via resetForm.
 */
package com.solderex.ui.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.callbacks.Checkable;
import com.solderex.util.ViewUtils;
import com.solderex.rest.APIHelper;
import com.solderex.rest.auth.ParamAuthEmail;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.SuccessfulCallback;
import retrofit2.Call;

public class PasswordResetFragment extends LoginFormFragment implements Checkable {

    private EditText emailInput;
    private View submitButton;
    private View progressView;
    private View resetGroup;
    private EditText passwordInput;
    private EditText codeInput;
    private View cancelButton;

    private Call request;
    // Second step: the emailed code and a new password are shown.
    private boolean resetMode = false;

    /**
     * Fades the progress view over the platform's short animation time and disables every input
     * and both buttons while loading, so no second submit can start while request is set.
     */
    private void setLoading(boolean loading) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        progressView.animate()
                .setDuration(shortAnimTime)
                .alpha(loading ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
                    }
                });
        emailInput.setEnabled(!loading);
        passwordInput.setEnabled(!loading);
        codeInput.setEnabled(!loading);
        submitButton.setEnabled(!loading);
        cancelButton.setEnabled(!loading);
    }

    private void submit() {
        ViewUtils.hideKeyboard(emailInput);

        // Validation follows the step: step one checks only the email, while step two also hands
        // the code field to validateEmailAndPassword as its third field.
        if (resetMode) {
            if (!validateEmailAndPassword(emailInput, passwordInput, codeInput)) {
                return;
            }
        } else {
            if (!validateEmail(emailInput)) {
                return;
            }
        }

        setLoading(true);

        ParamAuthEmail param = new ParamAuthEmail();
        // In step two the body carries only the new password and the code goes as a separate
        // argument to authReset; in step one the body carries only the email.
        if (resetMode) {
            param.password = passwordInput.getText().toString();
        } else {
            param.email = emailInput.getText().toString();
        }
        String code = codeInput.getText().toString();

        if (resetMode) {
            request = APIHelper.create(getContext()).authReset(code, param);
        } else {
            request = APIHelper.create(getContext()).authRestore(param);
        }

        request.enqueue(new SuccessfulCallback<Void>(emailInput) {
            @Override
            protected void onSuccess(Void data) {
                // request is cleared before the isAdded check so isChecked turns false even when
                // the fragment has already been detached.
                request = null;
                if (!isAdded()) {
                    return;
                }
                // Step two success shows a message and leaves the screen; step one success
                // switches the same form into step two instead.
                if (resetMode) {
                    Snackbar.make(emailInput, 2131755056, Snackbar.LENGTH_LONG).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    setLoading(false);
                    // setLoading(false) has just re-enabled the email, so it is disabled again to
                    // keep the address fixed while the code is entered.
                    emailInput.setEnabled(false);
                    codeInput.setVisibility(View.VISIBLE);
                    passwordInput.setVisibility(View.VISIBLE);
                    resetGroup.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    resetMode = true;
                }
            }

            @Override
            protected void onConnectionFailed() {
                onRequestFailed();
            }

            @Override
            protected void onFailed(int statusCode, String response) {
                onRequestFailed();
                // A 422 status marks the email field and focuses it; any other status shows the
                // server's message, extracted by ApiError, in a snackbar.
                if (statusCode == 422) {
                    emailInput.setError(getString(2131755160));
                    emailInput.requestFocus();
                } else {
                    Snackbar.make(passwordInput, ApiError.getErrorMessage(response), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns the form to step one by hiding the step-two fields and unlocking the email; text
     * already typed into the fields is kept.
     */
    private void resetForm() {
        emailInput.setEnabled(true);
        resetGroup.setVisibility(View.GONE);
        codeInput.setVisibility(View.GONE);
        passwordInput.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        resetMode = false;
    }

    private void onRequestFailed() {
        request = null;
        if (!isAdded()) {
            return;
        }
        setLoading(false);
        // After setLoading(false) re-enables everything, the email is locked again if the failure
        // happened in step two.
        emailInput.setEnabled(!resetMode);
    }

    @Override
    protected int getLayoutResId() {
        return 2131492952;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        emailInput = (EditText) v.findViewById(R.id.auth_email);
        passwordInput = (EditText) v.findViewById(R.id.auth_password);
        codeInput = (EditText) v.findViewById(R.id.auth_reset_code);
        cancelButton = v.findViewById(R.id.auth_cancel);

        // Prefills the email from the "auth_email" argument, falling back to an empty string when
        // the key is absent.
        if (getArguments() != null) {
            String email = getArguments().getString("auth_email", "");
            emailInput.setText(email);
        }

        submitButton = v.findViewById(R.id.auth_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        progressView = v.findViewById(R.id.request_progress);
        resetGroup = v.findViewById(R.id.fields_reset);

        v.findViewById(R.id.auth_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });

        // Forces step one on every view creation, whatever the layout's initial visibility.
        resetForm();
    }

    // True while a request is running.
    @Override
    public boolean isChecked() {
        return request != null;
    }
}
