/*
 * Response body with one complete flag. It reads false when the flag is absent.
 */
package com.solderex.rest.tasks;

public class ResponseTaskComplete {
    public boolean complete;
}
