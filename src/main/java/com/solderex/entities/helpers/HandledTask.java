package com.solderex.entities.helpers;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solderex.entities.GeneratedIdEntity;

/**
 * A task reminder already shown, keyed by the task and its reminder date and time.
 */
@DatabaseTable
public class HandledTask extends GeneratedIdEntity {

    @DatabaseField
    public long taskId;

    /**
     * The date and time are part of the key, so a reminder moved to a new slot is shown again.
     */
    @DatabaseField
    public String notificationDate;

    @DatabaseField
    public String notificationTime;
}
