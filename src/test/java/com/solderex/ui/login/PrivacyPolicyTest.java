/*
 * Opens the terms link on LoginActivity's registration form twice. With no active network, only an
 * offline message appears and no dialog is built. Online, a dialog loads the policy page into a
 * WebView. Closing that dialog with its negative button leaves the terms checkbox clear and the
 * register button disabled.
 */
package com.solderex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.solderex.AppTest;
import com.solderex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrivacyPolicyTest extends AppTest {
    @Test
    public void privacyPolicyNeedsTheNetworkAndCloseLeavesTheTermsUnaccepted() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.sign_up).performClick();
        waitFor(() -> activity.findViewById(R.id.privacy_terms_button) != null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored after the offline step.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // A null active network is how ConnectivityManager reports being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.privacy_terms_button).performClick();
        String offline = activity.getString(R.string.error_no_network);
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(offline));
        // Offline, no dialog was created at all, not just hidden.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.privacy_terms_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = dialog.findViewById(R.id.web_privacy);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The policy page address the dialog loads.
        assertEquals("http://app.example/privacy-policy/", shadowOf(page).getLastLoadedUrl());
        // Robolectric loads no pages, so the test reports full progress by hand; at 100 the
        // spinner must be hidden.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_privacy).getVisibility());
        // The negative button closes the policy without accepting it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkbox)).isChecked());
        assertFalse(activity.findViewById(R.id.register_submit).isEnabled());
    }
}
