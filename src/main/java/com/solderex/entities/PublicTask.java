/*
 * Public task record with a remind window. getEndDate formats the days left until dateEnd.
 * getWhipsInfo passes the remind time range and limit to DisplayFormats. whipFrom and whipTo parse
 * the two remind times.
 */
package com.solderex.entities;

import android.content.Context;

import com.solderex.R;
import com.solderex.util.DateHelper;

import java.util.Calendar;
import java.util.Date;

import static com.solderex.util.DateHelper.parseTime;
import static com.solderex.util.DisplayFormats.formatDateRange;

public class PublicTask extends IdEntity {

    public String name;
    public String dateCreate;
    public String dateEnd;
    /**
     * Both ids start at -1, the same value IdEntity uses for an unset id.
     */
    public Long guarantorId = -1L;
    public Long executorId = -1L;
    public Integer remindDays;
    public String remindTimeBegin;
    public String remindTimeEnd;
    public Integer remindLimit;
    public String remindDate;

    public String getEndDate(Context context) {
        Date endDate = DateHelper.parseDateTime(dateEnd);
        // The count comes from DateHelper.daysBetween, from now to dateEnd. A dateEnd that does
        // not parse gives an empty string.
        return endDate == null ? "" : String.format("%s: %d",
                context.getString(R.string.task_remaining_days), DateHelper
                        .daysBetween(Calendar.getInstance().getTime(), endDate));
    }

    public String getWhipsInfo(Context context) {
        return formatDateRange(context, remindTimeBegin, remindTimeEnd, remindLimit);
    }

    public Date whipFrom() {
        return parseTime(remindTimeBegin);
    }

    public Date whipTo() {
        return parseTime(remindTimeEnd);
    }
}
