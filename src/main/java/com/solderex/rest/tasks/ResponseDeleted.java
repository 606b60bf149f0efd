/*
 * Response body with one deleted flag. It reads false when the flag is absent.
 */
package com.solderex.rest.tasks;

public class ResponseDeleted {
    public boolean deleted;
}
