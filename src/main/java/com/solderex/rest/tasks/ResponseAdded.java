/*
 * Response body with one added flag. It reads false when the flag is absent.
 */
package com.solderex.rest.tasks;

public class ResponseAdded {
    public boolean added;
}
