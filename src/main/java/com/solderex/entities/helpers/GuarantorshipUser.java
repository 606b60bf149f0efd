package com.solderex.entities.helpers;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solderex.entities.GeneratedIdEntity;
import com.solderex.entities.Guarantor;
import com.solderex.entities.PublicTask;

/**
 * One of the user's own public tasks with its guarantor and request count. task and guarantor
 * come only in JSON; taskId and guarantorId are copied from them before the row is stored.
 */
@DatabaseTable
public class GuarantorshipUser extends GeneratedIdEntity {

    @DatabaseField
    public long taskId;

    /**
     * -1 means no guarantor.
     */
    @DatabaseField
    public long guarantorId = -1;

    @DatabaseField
    public int requestsCount;

    /**
     * Not a database column, so it is null once the row is read back. Readers use taskId.
     */
    public PublicTask task;

    /**
     * Likewise not stored. guarantorId keeps its id.
     */
    public Guarantor guarantor;
}
