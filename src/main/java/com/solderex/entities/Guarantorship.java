/*
 * Links a task to its guarantor and executor, holding the related request, task and user objects
 * alongside their ids. getEndDate turns dateEnd into a localized remaining-days label, or an empty
 * string when dateEnd does not parse.
 */
package com.solderex.entities;

import android.content.Context;

import com.solderex.R;
import com.solderex.util.DateHelper;

import java.util.Calendar;
import java.util.Date;

public class Guarantorship extends IdEntity {

    public Long taskId;
    public Long guarantorId;
    public Long executorId;
    public String dateEnd;
    public String dateComplete;
    public String nextRemind;

    public Guarantor guarantor;

    public Executor executor;

    public Request request;

    public Task task;

    public String getEndDate(Context context) {
        Date endDate = DateHelper.parseDateTime(dateEnd);
        return endDate == null ? "" : String.format("%s: %d", context.getString(R.string.task_remaining_days),
                DateHelper.daysBetween(Calendar.getInstance().getTime(), endDate));
    }
}
