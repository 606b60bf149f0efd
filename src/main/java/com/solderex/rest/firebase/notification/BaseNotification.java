/*
 * Turns a push payload, or an app event rewritten into one, into a typed notification object. from
 * dispatches on the payload's type key to a subclass, whose constructor reads its own keys and
 * picks the body, sender name and avatar id. from then sets a localized title, prefixes any
 * experience gain and falls back to the payload's message when the body is blank. Objects are
 * Serializable, so they can travel as intent extras.
 */
package com.solderex.rest.firebase.notification;

import android.content.Context;

import com.solderex.R;
import com.solderex.entities.PersonEvent;
import com.solderex.util.StringUtils;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseNotification implements Serializable {
    /**
     * -1 is the no-avatar marker checked in showNotificationFor.
     */
    public long photoId = -1;
    public String userName;
    /**
     * A positive value is prefixed to the title at the end of from.
     */
    public int experienceReceived;

    public String title;
    public String message;

    /**
     * The posted body comes from this method rather than the field, so overrides decide the text
     * that is shown.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Each subclass returns its type constant; the dispatch in from switches on the payload string
     * and does not call this method.
     */
    protected abstract String getType();

    /**
     * Rewrites the event's own parameters map before parsing. type is always replaced by
     * eventType, while message and guarantorId are added only when absent; for example, an event
     * with eventPersonId 7 and no guarantorId key gets guarantorId "7".
     */
    public static BaseNotification from(Context context, PersonEvent event) {
        event.parameters.put("type", event.eventType);
        if (!event.parameters.containsKey("message")) {
            event.parameters.put("message", event.message);
        }
        if (!event.parameters.containsKey("guarantorId")) {
            event.parameters.put("guarantorId", String.valueOf(event.eventPersonId));
        }
        return from(context, event.parameters);
    }

    /**
     * Returns null when the type key is missing or matches no case, and the caller treats null as
     * an unhandled payload.
     */
    public static BaseNotification from(Context context, Map<String, String> dataMap) {
        BaseNotification notification = null;
        String type = dataMap.get("type");
        if (type == null) {
            return null;
        }

        switch (type) {
            // New-task and close-old-task payloads both build a TaskNotification and differ only
            // in title, so both pass through the duplicate check in showNotificationFor.
            case TaskNotification.TYPE:
                notification = new TaskNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_new_task);
                break;
            case "CloseOldTaskNotification":
                notification = new TaskNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_close_task);
                break;
            case "WhipRemindNotification":
                notification = new WhipRemindNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_whip_remind);
                break;

            case GuarantorshipCancelNotification.TYPE:
                notification = new GuarantorshipCancelNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_guarantor_is_canceled);
                break;
            case GuarantorshipContinueNotification.TYPE:
                notification = new GuarantorshipContinueNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_guarantor_has_continued);
                break;
            case GuarantorshipCompleteExecutorNotification.TYPE:
                notification = new GuarantorshipCompleteExecutorNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_guarantorship_has_completed);
                break;
            case GuarantorshipCompleteGuarantorNotification.TYPE:
                notification = new GuarantorshipCompleteGuarantorNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_guarantorship_has_completed);
                break;
            case GuarantorshipNewGuarantorNotification.TYPE:
                notification = new GuarantorshipNewGuarantorNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_guarantor_is_changed);
                break;
            case GuarantorshipNewExecutorNotification.TYPE:
                notification = new GuarantorshipNewExecutorNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_executor_is_changed);
                break;

            case RequestCanceledExecutorNotification.TYPE:
                notification = new RequestCanceledExecutorNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_request_was_canceled);
                break;
            case RequestCanceledGuarantorNotification.TYPE:
                notification = new RequestCanceledGuarantorNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_request_was_canceled);
                break;
            case RequestDeclinedExecutorNotification.TYPE:
                notification = new RequestDeclinedExecutorNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_request_was_declined);
                break;
            case RequestDeclinedGuarantorNotification.TYPE:
                notification = new RequestDeclinedGuarantorNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_request_was_declined);
                break;
            case RequestNewExecutorNotification.TYPE:
                notification = new RequestNewExecutorNotification(dataMap);
                notification.title = context.getString(R.string.message_request_guarantorship_sent);
                break;
            case RequestNewGuarantorNotification.TYPE:
                notification = new RequestNewGuarantorNotification(dataMap);
                notification.title = context.getString(R.string.message_request_guarantorship_sent);
                break;

            case WhipNotification.TYPE:
                notification = new WhipNotification(dataMap);
                notification.title = context.getString(R.string.title_notification_whip);
                break;

            case "ThanksForWhipNotification":
                notification = new WhipThankNotification(dataMap);
                // The thanks title names the sender only when the constructed notification has a
                // non-blank userName.
                if (StringUtils.isBlank(notification.userName)) {
                    notification.title = context.getString(R.string.title_notification_thanks_whip);
                } else {
                    notification.title = context.getString(R.string.title_notification_whip_thank, notification.userName);
                }
                break;

            // These two constructors set their own title from the context, so no title is assigned
            // here.
            case NewAchievementNotification.TYPE:
                notification = new NewAchievementNotification(dataMap, context);
                break;
            case NewTitleNotification.TYPE:
                notification = new NewTitleNotification(dataMap, context);
                break;
            case NoWhipCardNotification.TYPE:
                // Reads nothing from the payload; only the title and the message fallback below
                // apply.
                notification = new NoWhipCardNotification();
                notification.title = context.getString(R.string.title_notification_no_whip_card);
                break;
        }

        if (notification != null) {
            // For example, experienceReceived 15 and title Whip give "+15xp Whip". Zero or
            // negative values leave the title unchanged.
            if (notification.experienceReceived > 0) {
                notification.title = String.format("+%dxp %s", notification.experienceReceived, notification.title);
            }

            // Fills a blank body from the payload's message key, for example when a subclass
            // copied a missing taskName into message. Overridden getMessage methods can still
            // ignore this value.
            if (StringUtils.isBlank(notification.message)) {
                notification.message = dataMap.get("message");
            }
        }
        return notification;
    }
}
