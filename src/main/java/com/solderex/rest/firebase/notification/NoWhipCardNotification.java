/*
 * Carries no payload data; for type BalanceChangedNotification only a title is shown, since
 * getMessage returns null.
 */
package com.solderex.rest.firebase.notification;

public class NoWhipCardNotification extends BaseNotification {
    public static final String TYPE = "BalanceChangedNotification";

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    public String getMessage() {
        return null;
    }
}
