/*
 * Account creation result: a token and its expiry, kept as raw text.
 */
package com.solderex.rest.users;

public class ResponseCreateUser {
    public String token;
    public String expiresAt;
}
