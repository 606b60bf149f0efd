/*
 * Response body with one task id, null when the key is absent.
 */
package com.solderex.rest.tasks;

public class ResponseTaskId {
    public Long taskId;
}
