/*
 * Request body with one message string, set at construction.
 */
package com.solderex.rest.guarantor;

public class ParamMessage {
    public String message;

    public ParamMessage(String message) {
        this.message = message;
    }
}
