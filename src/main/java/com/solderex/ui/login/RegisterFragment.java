/*
 * Runs a registration form that collects a name, email and password and registers them, together
 * with a Firebase token, through authRegister. submit validates the fields, locks the form with
 * setLoading, and stores the call in request, which both callbacks clear and isChecked reports. On
 * success the returned token is saved with Prefs and the LoginActivity host is told to proceed. On
 * failure, known status codes mark the email field and others show the server message. The submit
 * button stays disabled until the privacy checkbox is ticked, either directly or by accepting the
 * privacy policy dialog.
 */
package com.solderex.ui.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.callbacks.Checkable;
import com.solderex.util.FirebaseHelper;
import com.solderex.util.ViewUtils;
import com.solderex.rest.APIHelper;
import com.solderex.rest.auth.ParamAuthEmail;
import com.solderex.rest.auth.ResponseAuth;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.Prefs;
import com.solderex.rest.utils.SuccessfulCallback;

import java.net.HttpURLConnection;

import retrofit2.Call;

public class RegisterFragment extends LoginFormFragment implements Checkable {

    private EditText emailInput;
    private View submitButton;
    private View progressView;
    private EditText passwordInput;
    private EditText nameInput;

    private Call request;

    /**
     * Fades the progress view and disables all three inputs and the submit button while a request
     * runs, so a repeated tap cannot start a second registration.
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
        nameInput.setEnabled(!loading);
        submitButton.setEnabled(!loading);
    }

    private void submit() {
        ViewUtils.hideKeyboard(emailInput);

        // The name field is passed as the third field to validateEmailAndPassword, so it is
        // checked alongside email and password.
        if (!validateEmailAndPassword(emailInput, passwordInput, nameInput)) {
            return;
        }

        setLoading(true);

        // Constructor arguments are in order name, email, password, then the Firebase token.
        ParamAuthEmail param = new ParamAuthEmail(nameInput.getText().toString(), emailInput.getText().toString(),
                passwordInput.getText().toString(), FirebaseHelper.getFirebaseToken());

        request = APIHelper.create(getContext()).authRegister(param);
        request.enqueue(new SuccessfulCallback<ResponseAuth>(emailInput) {
            @Override
            protected void onSuccess(ResponseAuth data) {
                // Cleared before the isAdded check so isChecked reflects the finished call even
                // after detachment.
                request = null;
                if (!isAdded()) {
                    return;
                }
                // The token is stored before the host activity is cast to LoginActivity and asked
                // to reveal and proceed.
                Prefs.saveToken(getContext(), data.token);
                setLoading(false);
                ((LoginActivity) getActivity()).revealAndProceed(true);
            }

            @Override
            protected void onConnectionFailed() {
                onRequestFailed();
            }

            @Override
            protected void onFailed(int code, String response) {
                onRequestFailed();
                // onRequestFailed returns early on detachment without stopping this method, so the
                // isAdded check is repeated before views and getString are used.
                if (!isAdded()) {
                    return;
                }
                // A 422 status and a 400 status each set their own error on the email field; any
                // other status shows the server message through ApiError.
                if (code == 422) {
                    emailInput.setError(getString(2131755188));
                    emailInput.requestFocus();
                } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                    emailInput.setError(getString(2131755159));
                    emailInput.requestFocus();
                } else {
                    Snackbar.make(passwordInput, ApiError.getErrorMessage(response), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void onRequestFailed() {
        request = null;
        if (!isAdded()) {
            return;
        }
        setLoading(false);
    }

    @Override
    protected int getLayoutResId() {
        return 2131492954;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        emailInput = (EditText) v.findViewById(R.id.register_email);
        passwordInput = (EditText) v.findViewById(R.id.register_password);
        nameInput = (EditText) v.findViewById(R.id.register_name);

        // Prefills the email from the "auth_email" argument, with an empty default when the key is
        // missing.
        if (getArguments() != null) {
            String email = getArguments().getString("auth_email", "");
            emailInput.setText(email);
        }

        submitButton = v.findViewById(R.id.register_submit);
        // Enabled only once the privacy terms checkbox is ticked.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        progressView = v.findViewById(R.id.request_progress);

        v.findViewById(R.id.auth_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        v.findViewById(R.id.privacy_terms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting the privacy policy dialog ticks the checkbox, which fires the listener
                // below and enables submit.
                LoginActivity.showPrivacyPolicy(v, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkBox.setChecked(true);
                    }
                });
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking the checkbox disables submit again, so the button always matches the
                // checkbox state.
                submitButton.setEnabled(isChecked);
            }
        });
    }

    // True while a request is running.
    @Override
    public boolean isChecked() {
        return request != null;
    }
}
