/*
 * Drives LoginActivity's Facebook button through three answers from the SDK's login screen: a
 * cancel, an error and a granted token. Each round taps the button again and takes the intent the
 * SDK started. It then feeds a result back through receiveResult, and the error and token results
 * reuse the request parcel read from that intent. After the token result, accepting the alert
 * dialog must finish the activity and start the tutorial. It must also leave a token in Prefs
 * whose stub-server user has the social value "Facebook:fb-token".
 */
package com.solderex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.rest.utils.Prefs;
import com.solderex.ui.tutorial.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The Facebook SDK's own login screen cannot sign in here, so its answer is handed back to
 * LoginActivity as that screen would return it: the activity result with a LoginClient.Result.
 */
public class FacebookSignInTest extends AppTest {
    private LoginActivity activity;

    @Test
    public void facebookSignInAsksForThePrivacyPolicyThenOpensTheTutorial() throws Exception {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A cancelled login screen returns no data, only RESULT_CANCELED.
        shadowOf(activity).receiveResult(startFacebookLogin(), Activity.RESULT_CANCELED, null);
        waitForText(activity.getString(R.string.auth_cancelled));
        // The cancellation message must leave the screen first, so the error round starts with no
        // message showing.
        waitForNoSnackbar(activity.getWindow().getDecorView());

        Intent login = startFacebookLogin();
        // The SDK's result factories take the original request, so each round reads it again from
        // the freshly started intent.
        Parcelable request = request(login);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, result("createErrorResult",
                new Class<?>[]{request.getClass(), String.class, String.class}, request, "Login failed", null));
        waitForText(activity.getString(R.string.auth_error) + ": Login failed");

        login = startFacebookLogin();
        request = request(login);
        // The token carries the SDK's configured application id; its string "fb-token" is what the
        // server-side social value is checked against below.
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "42",
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, result("createTokenResult",
                new Class<?>[]{request.getClass(), AccessToken.class}, request, token));
        // The token result leads to the alert dialog, and its positive button accepts it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The token saved in Prefs maps back to a server user whose social value is the provider
        // name joined to the Facebook token.
        assertEquals("Facebook:fb-token", server.state().userByToken(Prefs.getToken(activity)).social);
    }

    /** Taps the Facebook button and returns the intent the SDK started for its login screen. */
    private Intent startFacebookLogin() {
        activity.findViewById(R.id.login_facebook).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * The key and the inner name "request" must match what the SDK's login fragment writes into
     * the started intent.
     */
    private static Parcelable request(Intent login) {
        return login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
    }

    /** The result intent the SDK's login screen returns, built with the SDK's own factory. */
    private static Intent result(String factory, Class<?>[] types, Object... args) throws Exception {
        // The factories are not public, so they are looked up by exact parameter types, including
        // the request's runtime class, and opened with setAccessible.
        Method method = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod(factory, types);
        method.setAccessible(true);
        // The factories are static, so invoke gets a null receiver. The result is stored under the
        // key LoginActivity's activity-result handling reads.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) method.invoke(null, args));
    }

    /**
     * Polls until some view in the activity's window shows exactly this text among its texts.
     */
    private void waitForText(String text) throws Exception {
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(text));
    }
}
