/*
 * Response body with one updated flag. It reads false when the flag is absent.
 */
package com.solderex.rest.tasks;

public class ResponseUpdated {
    public boolean updated;
}
