/*
 * Checks BaseNotification.from, which turns a push data map or a stored PersonEvent into a typed
 * notification, without a server. One shared mutable map holds a task name, a message and both
 * parties of a guarantorship; from() only swaps its "type" before each call. Later assertions
 * depend on keys that earlier ones added or removed, so the order of statements inside each test
 * matters. Titles are compared with resolved string resources, so the expected text follows the
 * app's resources.
 */
package com.solderex.rest.firebase.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.solderex.R;
import com.solderex.entities.PersonEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BaseNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copied into a HashMap because Map.of is immutable and the tests put and remove keys.
     */
    private final Map<String, String> data = new HashMap<>(Map.of("taskName", "Run", "message", "Hurry",
            "executorId", "2", "executorName", "Ed", "guarantorId", "3", "guarantorName", "Gus"));

    /**
     * Overwrites only "type"; every other key stays as the earlier calls left it.
     */
    private BaseNotification from(String type) {
        data.put("type", type);
        return BaseNotification.from(context, data);
    }

    @Test
    public void taskAndRequestTypesGetTheirClassTitleTaskAndOtherParty() {
        // Each row holds the type sent, the class expected, the title resource, and which party
        // supplies the user name and photo id.
        Object[][] cases = {
                // type, class, title, the other party: Executor, Guarantor or none
                {"TaskNotification", TaskNotification.class, R.string.title_notification_new_task, "-"},
                {"CloseOldTaskNotification", TaskNotification.class, R.string.title_notification_close_task, "-"},
                {"WhipRemindNotification", WhipRemindNotification.class, R.string.title_notification_whip_remind, "E"},
                {"CancelGuarantorshipNotification", GuarantorshipCancelNotification.class, R.string.title_notification_guarantor_is_canceled, "G"},
                {"ContinueGuarantorshipNotification", GuarantorshipContinueNotification.class, R.string.title_notification_guarantor_has_continued, "G"},
                {"CompleteGuarantorshipForExecutorNotification", GuarantorshipCompleteExecutorNotification.class, R.string.title_notification_guarantorship_has_completed, "G"},
                {"CompleteGuarantorshipForGuarantorNotification", GuarantorshipCompleteGuarantorNotification.class, R.string.title_notification_guarantorship_has_completed, "E"},
                {"NewExecutorNotification", GuarantorshipNewGuarantorNotification.class, R.string.title_notification_guarantor_is_changed, "E"},
                {"NewGuarantorNotification", GuarantorshipNewExecutorNotification.class, R.string.title_notification_executor_is_changed, "G"},
                {"ExecutorRequestCanceledNotification", RequestCanceledExecutorNotification.class, R.string.title_notification_request_was_canceled, "G"},
                {"GuarantorRequestCanceledNotification", RequestCanceledGuarantorNotification.class, R.string.title_notification_request_was_canceled, "E"},
                {"ExecutorRequestDeclinedNotification", RequestDeclinedExecutorNotification.class, R.string.title_notification_request_was_declined, "E"},
                {"GuarantorRequestDeclinedNotification", RequestDeclinedGuarantorNotification.class, R.string.title_notification_request_was_declined, "G"},
                {"ExecutorRequestCreateNotification", RequestNewExecutorNotification.class, R.string.message_request_guarantorship_sent, "G"},
                {"GuarantorRequestCreateNotification", RequestNewGuarantorNotification.class, R.string.message_request_guarantorship_sent, "E"},
                {"WhipNotification", WhipNotification.class, R.string.title_notification_whip, "G"},
        };
        // For every row the message is the task name, and the other party decides userName and
        // photoId: executor gives "Ed" and 2, guarantor gives "Gus" and 3, none gives null and -1.
        for (Object[] c : cases) {
            BaseNotification n = from((String) c[0]);
            assertEquals(c[1], n.getClass());
            assertEquals(context.getString((Integer) c[2]), n.title);
            assertEquals("Run", n.getMessage());
            // The type is used as the assertion message so a failing row names itself.
            assertEquals(c[0].toString(), c[3].equals("E") ? "Ed" : c[3].equals("G") ? "Gus" : null, n.userName);
            assertEquals(c[0].toString(), c[3].equals("E") ? 2 : c[3].equals("G") ? 3 : -1, n.photoId);
        }
        // The request message is kept apart as originalMessage, while getMessage still returns the
        // task name.
        assertEquals("Hurry", ((RequestNewGuarantorNotification) from("GuarantorRequestCreateNotification")).originalMessage);
    }

    @Test
    public void otherTypesPrefixesFallbacksAndUnknownTypes() {
        // The thanks title is formatted with the executor's name, here "Ed".
        assertEquals(context.getString(R.string.title_notification_whip_thank, "Ed"), from("ThanksForWhipNotification").title);
        // From here on experienceReceived 15 stays in the map, so whip titles get the "+15xp "
        // prefix.
        data.put("experienceReceived", "15");
        assertEquals("+15xp " + context.getString(R.string.title_notification_whip), from("WhipNotification").title);
        data.remove("executorName");
        // Without executorName the thanks type falls back to the thanks_whip title, still with the
        // +15xp prefix.
        assertEquals("+15xp " + context.getString(R.string.title_notification_thanks_whip), from("ThanksForWhipNotification").title);

        // Achievements take their message from description and their photo id from id, so id 9
        // gives photoId 9.
        data.putAll(Map.of("id", "9", "description", "Ten tasks", "currentTitle", "Hero"));
        BaseNotification achievement = from("NewAchievement");
        assertEquals(context.getString(R.string.title_notification_new_achievement), achievement.title);
        assertEquals("Ten tasks", achievement.getMessage());
        assertEquals(9, achievement.photoId);
        BaseNotification title = from("NewTitle");
        // The new title's name is appended after ": ", and there is no message.
        assertEquals(context.getString(R.string.title_notification_new_title) + ": Hero", title.title);
        assertNull(title.getMessage());
        BaseNotification noCards = from("BalanceChangedNotification");
        assertEquals(context.getString(R.string.title_notification_no_whip_card), noCards.title);
        assertNull(noCards.getMessage());
        // The balance notice has no photo even though executorId and guarantorId are still in the
        // map.
        assertEquals(-1, noCards.photoId);

        data.remove("taskName");
        // With taskName removed, the task notification falls back to the "message" value.
        assertEquals("Hurry", from("TaskNotification").getMessage());
        // Unknown types and a missing type both give null, so callers have to check the result.
        assertNull(from("Unknown"));
        data.remove("type");
        assertNull(BaseNotification.from(context, data));

        // A stored event builds the same class through the second overload: eventPersonId becomes
        // guarantorId and message becomes originalMessage.
        PersonEvent event = new PersonEvent();
        event.eventType = "WhipNotification";
        event.message = "Go on";
        event.eventPersonId = 5L;
        WhipNotification whip = (WhipNotification) BaseNotification.from(context, event);
        assertEquals(5, whip.guarantorId);
        assertEquals("Go on", whip.originalMessage);
    }
}
