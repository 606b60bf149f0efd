/*
 * Hosts the login screens and owns the Facebook sign-in flow. A user with a saved token goes
 * straight to MainActivity. Otherwise a Facebook callback is registered, and a successful Facebook
 * login first shows the privacy policy, then exchanges the token with the API once the user
 * accepts. Both Facebook and email sign-in end in revealAndProceed, which fades in a cover view
 * and then opens the tutorial or the main screen.
 */
package com.solderex.ui.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.base.BaseActivity;
import com.solderex.callbacks.Checkable;
import com.solderex.util.BundleHelper;
import com.solderex.rest.APIHelper;
import com.solderex.rest.auth.ParamAuthSocial;
import com.solderex.rest.auth.ResponseAuth;
import com.solderex.rest.auth.Social;
import com.solderex.rest.utils.NoCallback;
import com.solderex.rest.utils.Prefs;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.tasks.MainActivity;

public class LoginActivity extends BaseActivity {
	private CallbackManager callbackManager;
	private ProgressDialog progressDialog;
	/**
	 * Non-null only while the social auth request is in flight, and cleared on both callback
	 * paths.
	 */
	private retrofit2.Call<ResponseAuth> authCall;

	public static void showPrivacyPolicy(final View anchor, DialogInterface.OnClickListener listener) {
		// Offline, only a snackbar is shown and the listener is never called.
		if (!BundleHelper.isOnline(anchor.getContext())) {
			Snackbar.make(anchor, 2131755173, Snackbar.LENGTH_SHORT).show();
		}
		else {
			final View dialogView = LayoutInflater.from(anchor.getContext()).inflate(2131492945, null);
			final WebView webView = dialogView.findViewById(R.id.web_privacy);
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// The spinner stays until the page reports full progress.
					if (newProgress >= 100) {
						dialogView.findViewById(R.id.progress_privacy).setVisibility(View.GONE);
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(anchor.getContext())
				.setView(dialogView)
				.setNegativeButton(2131755065, null);
			// Without a listener the dialog has only the dismiss button, so it just displays the
			// policy.
			if (listener != null) {
				builder.setPositiveButton(2131755062, listener);
			}
			AlertDialog dialog = builder.create();
			// The page starts loading only once the dialog is shown.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					webView.loadUrl("http://app.example/privacy-policy/");
				}
			});
			dialog.show();
		}
	}

	private void handleFacebookToken(final String token, String userId) {
		// The token is sent only if the user accepts the policy; dismissing the dialog ends the
		// Facebook flow with nothing saved.
		showPrivacyPolicy(findViewById(R.id.container), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog = ProgressDialog.show(LoginActivity.this, "", "");
				ParamAuthSocial social = new ParamAuthSocial(token, Social.Facebook);
				authCall = APIHelper.create(LoginActivity.this)
					.authSocial(social);
				// Storing the call lets onDestroy cancel it if the activity goes away while
				// waiting.
				authCall.enqueue(new SuccessfulCallback<ResponseAuth>(findViewById(R.id.container_status)) {
					@Override
					protected void onSuccess(ResponseAuth body) {
						authCall = null;
						Prefs.saveToken(LoginActivity.this, body.token);
						dismissProgress();
						revealAndProceed(true);
					}

					@Override
					protected void onFailed(int errorCode, String msg) {
						authCall = null;
						dismissProgress();
						showLoginError();
					}
				});
			}
		});
	}

	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private void dismissProgress() {
		// The progress dialog exists only after the policy was accepted, and any exception thrown
		// while dismissing it is ignored.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			}
			catch (Exception e) { }
		}
	}

	private void showLoginError() {
		String error = getString(2131755046);
		Snackbar.make(findViewById(R.id.container), error, Snackbar.LENGTH_LONG).show();
	}

	public void revealAndProceed(boolean tutorial) {
		// The terms request is not waited for and its result is not used here.
		APIHelper.create(this).userTerms().enqueue(new NoCallback<>());
		View reveal = findViewById(R.id.reveal);
		// The cover view is raised above its siblings and faded from transparent to opaque over
		// 500 ms. RevealEndRunnable then waits another 1000 ms, so navigation happens about 1.5 s
		// after this call.
		reveal.bringToFront();
		reveal.setAlpha(0f);
		reveal.setVisibility(View.VISIBLE);
		reveal.animate()
			.alpha(1f)
			.setDuration(500)
			.withEndAction(new RevealEndRunnable(this, reveal, tutorial))
			.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding the result to the Facebook CallbackManager is what triggers the LoginManager
		// callback registered in onCreate.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Fragment current = getCurrentFragment();
		// A Checkable fragment whose isChecked() returns true consumes the back press; any other
		// fragment, or none, gets the default behaviour.
		if (!(current instanceof Checkable) || !((Checkable) current).isChecked()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When already authorised the activity finishes without a layout, so callbackManager stays
		// null, which onDestroy checks for.
		if (Prefs.isAuthed(this)) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
		else {
			setContentView(2131492895);
			// Callback registration
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					AccessToken accessToken = loginResult.getAccessToken();
					handleFacebookToken(accessToken.getToken(), accessToken.getUserId());
				}

				@Override
				public void onCancel() {
					Snackbar.make(findViewById(R.id.container), getString(2131755045), Snackbar.LENGTH_LONG).show();
				}

				@Override
				public void onError(FacebookException exception) {
					String error = getString(2131755046) + ": " + exception.getMessage();
					Snackbar.make(findViewById(R.id.container), error, Snackbar.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		if (authCall != null) {
			authCall.cancel();
			authCall = null;
		}
		if (callbackManager != null) {
			LoginManager.getInstance().unregisterCallback(callbackManager);
		}
		super.onDestroy();
	}
}
