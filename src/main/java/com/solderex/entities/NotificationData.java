/*
 * Stored notification payload as JSON text, with a date string that deleteOldNotifications
 * compares to the current time.
 */
package com.solderex.entities;

import com.j256.ormlite.field.DatabaseField;

public class NotificationData extends IdEntity {

    @DatabaseField
    public String date;

    @DatabaseField
    public String dataAsJson;
}
