/*
 * Response body with one project id, null when the key is absent.
 */
package com.solderex.rest.tasks;

public class ResponseProjectId {
    public Long projectId;
}
