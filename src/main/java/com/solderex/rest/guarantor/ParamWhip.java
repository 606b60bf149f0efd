/*
 * Request body for a whip: message text plus a nullable card id.
 */
package com.solderex.rest.guarantor;

public class ParamWhip {
    public String message;
    public Long cardId;
}
