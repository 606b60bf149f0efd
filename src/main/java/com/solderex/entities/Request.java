/*
 * Request about a task between an initiator, guarantor and executor, holding the ids plus related
 * user and task objects. getWhipsInfo formats its remind window through DisplayFormats.
 */
package com.solderex.entities;

import android.content.Context;

import static com.solderex.util.DisplayFormats.formatDateRange;

public class Request extends IdEntity {

    public Long taskId;
    public Long guarantorId;
    public Long executorId;
    public Long initiatorId;
    public String dateCreate;
    public String remindTimeBegin;
    public String remindTimeEnd;
    /**
     * Primitive int here, so a missing value reads as 0, whereas PublicTask keeps remindLimit as a
     * nullable Integer.
     */
    public int remindLimit;
    public String message;

    public User guarantor;

    public User executor;

    public Task task;

    public String getWhipsInfo(Context context) {
        return formatDateRange(context, remindTimeBegin, remindTimeEnd, remindLimit);
    }
}
