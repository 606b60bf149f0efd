/*
 * Checks the guarantor's whip flow. Ann becomes guarantor of Carl's public task through the stub
 * server's request and accept calls, then opens her events screen, taps the event, and sends a
 * whip with a card and a message from the surety view. A message one character over the server
 * limit must show the length error and send nothing. A valid message must record exactly one whip
 * with card 1, show the experience progress dialog and update the whip count in the surety view.
 * Both helpers look fragments up by their class-name tag and return null until they exist.
 */
package com.solderex.ui.surety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.guarantor.ExperienceProgressFragment;
import com.solderex.ui.profile.PersonEventsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

import stubserver.ServerState;

public class SuretyTest extends AppTest {
    @Test
    public void whipsTheExecutorWithACardAndAMessageFromTheGuarantorshipEvent() throws Exception {
        ServerState s = server.state();
        // Noon, inside the task's default whip window (09:00 to 20:00).
        s.clock = Clock.fixed(LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
        long ann = s.userByToken(signIn("Ann", "ann@example.com")).id;
        long carl = s.userByToken(s.addUser("Carl", "carl@example.com", "secret1")).id;
        JsonObject body = new JsonObject();
        body.addProperty("name", "Carl swims");
        // createTask returns a map holding taskId. Storing it in the same body lets that body then
        // serve as the body of Ann's request.
        body.addProperty("taskId", (Long) ((Map<?, ?>) s.createTask(carl, body)).get("taskId"));
        s.setPublic(carl, body.get("taskId").getAsLong(), new JsonObject());
        // The final true matches the self-offer case in GuarantorRequestsDialogTest, where no
        // guarantorId is given, so Ann offers herself and Carl accepts.
        s.request(ann, body, true);
        // Only one request exists, so the first key is Ann's.
        s.accept(carl, s.requests.keySet().iterator().next());
        PersonEventsActivity activity = Robolectric.buildActivity(PersonEventsActivity.class).setup().get();
        waitFor(() -> texts(activity.findViewById(R.id.main_content)).contains("Carl swims"));
        ((ViewGroup) activity.findViewById(R.id.recycler_view)).getChildAt(0).performClick();

        // The surety fragment and its content arrive after background loading, so its presence and
        // Carl's name are polled together.
        waitFor(() -> surety(activity) != null && texts(surety(activity)).contains("Carl"));
        View whip = surety(activity).findViewById(R.id.surety_whip_button);
        waitFor(() -> whip.isShown());
        whip.performClick();
        waitFor(() -> dialog(activity, GuarantorshipDialog.class) != null);
        Dialog dialog = dialog(activity, GuarantorshipDialog.class).getDialog();
        waitFor(() -> dialog.findViewById(R.id.btnApply).isShown());
        // Move the carousel to the first card.
        ((RecyclerView) dialog.findViewById(R.id.listCards)).scrollToPosition(0);
        waitFor(() -> "Wake up".equals(((TextView) dialog.findViewById(R.id.textCardName)).getText().toString()));

        EditText message = dialog.findViewById(R.id.edittextMessage);
        // A new char array holds only NUL chars, and replacing them with 'a' yields a string
        // exactly WHIP_MESSAGE_MAX + 1 letters long.
        message.setText(new String(new char[ServerState.WHIP_MESSAGE_MAX + 1]).replace('\0', 'a'));
        dialog.findViewById(R.id.btnApply).performClick();
        TextView error = dialog.findViewById(R.id.textError);
        waitFor(() -> activity.getString(R.string.whip_textToLong).equals(error.getText().toString()));
        // The length check refuses the message before anything is sent, so the server holds no
        // whip.
        assertTrue(s.whips.isEmpty());

        message.setText("Swim now");
        dialog.findViewById(R.id.btnApply).performClick();
        waitFor(() -> dialog(activity, ExperienceProgressFragment.class) != null
                && dialog(activity, ExperienceProgressFragment.class).getDialog() != null);
        String progress = texts(dialog(activity, ExperienceProgressFragment.class).getDialog().getWindow().getDecorView());
        // The progress text must carry both the XP award and the whip count. The first argument
        // puts the full text into the failure message.
        assertTrue(progress, progress.contains("+" + ServerState.XP_WHIP + " xp") && progress.contains("Whips: 1 of"));
        ServerState.Whip sent = s.whips.values().iterator().next();
        // The card shown at position 0, Wake up, must be sent as card id 1.
        assertEquals(1L, sent.cardId);
        assertEquals("Swim now", sent.message);
        assertEquals(ann, s.guarantorships.get(sent.guarantorshipId).guarantorId);
        assertTrue(texts(surety(activity)).contains("Whips: 1 of"));
        // The closed dialog no longer watches the keyboard.
        assertEquals(0, layoutListeners(activity));
    }

    private static View surety(PersonEventsActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(SuretyFragment.class.getName());
        // Returns null both before the fragment is added and before its view is created, so
        // callers can poll it.
        return f == null ? null : f.getView();
    }

    private static DialogFragment dialog(PersonEventsActivity activity, Class<?> type) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }
}
