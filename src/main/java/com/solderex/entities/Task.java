/*
 * Task table row that stores all dates and times as strings, with the owning project's name and
 * icon copied in. DatabaseHelper.updateProjectTasks rewrites those copies. DatabaseHelper sorts
 * and filters on dateBegin, dateCompleted and the notification date and time pair. Whether a task
 * is done depends only on dateCompleted.
 */
package com.solderex.entities;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

import static com.solderex.util.DateHelper.formatDateTimeIso;
import static com.solderex.util.DateHelper.parseDateTime;
import static com.solderex.util.StringUtils.isNotBlank;

@DatabaseTable
public class Task extends IdEntity {

    @DatabaseField
    public String name;

    @DatabaseField
    public String description;

    @DatabaseField
    public String timeBegin;

    @DatabaseField
    public String dateBegin;

    @DatabaseField
    public String notificationDate;

    @DatabaseField
    public String notificationTime;

    @DatabaseField
    public String dateCreated;

    @DatabaseField
    public String dateCompleted;

    /**
     * Gson maps this field to the JSON key "public", which is a Java keyword and cannot name a
     * field.
     */
    @SerializedName("public")
    @DatabaseField
    public boolean isPublic;

    @DatabaseField
    public Long projectId;

    @DatabaseField
    public String projectName;

    @DatabaseField
    public String projectIcon;

    @DatabaseField
    public Long parentTaskId;

    @DatabaseField
    public Long userId;

    /**
     * Only a null dateCompleted counts as not completed here, while isArchived also requires
     * isNotBlank text.
     */
    public boolean isCompleted() {
        return dateCompleted != null;
    }

    public boolean isArchived() {
        return isNotBlank(dateCompleted);
    }

    public void setCompleted(boolean isCompleted) {
        // Stamps the current time in ISO date-time form. Clearing sets null, so both isCompleted
        // and DatabaseHelper's isNull filters treat the task as open again.
        dateCompleted = isCompleted ? formatDateTimeIso(Calendar.getInstance().getTime()) : null;
    }

    public int getPojectColor() {
        // Same rule as Project.getIntColor: a blank projectIcon gives white, and a malformed one
        // throws.
        return isNotBlank(projectIcon) ? Color.parseColor(projectIcon) : Color.WHITE;
    }

    public Date getReminderDate() {
        if (isNotBlank(notificationDate) && isNotBlank(notificationTime)) {
            // Joins the two parts with a space for parseDateTime, and returns null when either
            // part is blank.
            return parseDateTime(notificationDate + " " + notificationTime);
        }
        return null;
    }
}
