/*
 * Request parameters naming a task, a guarantor and an accompanying message.
 */
package com.solderex.rest.guarantor;

public class ParamGuarantor {
    public Long taskId;
    public Long guarantorId;
    public String message;
}
