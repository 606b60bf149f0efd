/*
 * Edits Ann's profile in ProfileActivity against the stub server. A nick already taken by Bob is
 * refused with nothing saved. A free nick then saves name, nick, description and a picked
 * birthday. An image picked through the chooser is uploaded and arrives as a 300×300 picture.
 * Last, the settings menu item and the card balance open SettingsActivity and MarketActivity.
 */
package com.solderex.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.ui.market.MarketActivity;
import com.solderex.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ServerState;

public class ProfileTest extends AppTest {
    @Test
    public void editsTheProfileAndUploadsAnAvatar() throws Exception {
        // Bob only needs to own the nick "bob"; Ann signs in after him, and the screen shows her.
        server.state().userByToken(signIn("Bob", "bob@example.com")).nick = "bob";
        ServerState.User me = server.state().userByToken(signIn("Ann", "ann@example.com"));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.profile_name_text);
        // A new user starts with 3 cards and 100 credits.
        waitFor(() -> "Ann".contentEquals(name.getText()) && "3".contentEquals(
                ((TextView) activity.findViewById(R.id.balance_card_text)).getText()));
        assertEquals("100", ((TextView) activity.findViewById(R.id.balance_credit_text)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        ((EditText) activity.findViewById(R.id.profile_name_input)).setText("Ann Lee");
        EditText nick = activity.findViewById(R.id.profile_nick_input);
        nick.setText("bob");
        ((EditText) activity.findViewById(R.id.profile_description_input)).setText("Runner");
        activity.findViewById(R.id.profile_birthday_picker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 4 is May: 2000-05-15.
        picker.updateDate(2000, 4, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> nick.getError() != null);
        assertEquals(activity.getString(R.string.error_nick_exists), nick.getError().toString());
        // The refused save changed nothing on the server.
        assertEquals("Ann", me.name);

        nick.setText("annie");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> "Ann Lee".contentEquals(name.getText()));
        assertEquals("annie", me.nick);
        assertEquals("Runner", me.description);
        // Only the date part is checked, because more may follow it in the stored value.
        assertTrue(me.birthday, me.birthday.startsWith("2000-05-15"));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Saved"));

        // The avatar: a picture picked through ACTION_GET_CONTENT is uploaded as a PNG.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.profile_avatar_image).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real pick intent as EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 400×300 PNG in the cache dir stands in for the picked picture.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> me.avatar != null);
        Bitmap uploaded = BitmapFactory.decodeByteArray(me.avatar, 0, me.avatar.length);
        // The 400×300 input arrives as 300×300, a square the size of its shorter side.
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Tapping the card balance leads to the market.
        activity.findViewById(R.id.balance_card).performClick();
        assertEquals(MarketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
