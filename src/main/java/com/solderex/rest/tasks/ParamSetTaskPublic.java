/*
 * Settings sent when making a task public: reminder limit, days, time window and date. isPublic
 * defaults to true.
 */
package com.solderex.rest.tasks;

import com.google.gson.annotations.SerializedName;

public class ParamSetTaskPublic {
    public Integer remindLimit;
    public Integer remindDays;
    public String remindTimeBegin;
    public String remindTimeEnd;
    public String remindDate;

    /**
     * Maps to the JSON key "public", which is a Java keyword and cannot be a field name.
     */
    @SerializedName("public")
    public Boolean isPublic = true;

}
