/*
 * Holds a token, its expiry as a string, and an action type whose only value is LOGIN.
 */
package com.solderex.rest.auth;

public class ResponseAuthOauth {

    public String token;

    public String expiresAt;

    public ActionType actionType;

    enum ActionType {
        LOGIN,
    }

}
