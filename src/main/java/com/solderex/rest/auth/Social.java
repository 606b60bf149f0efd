/*
 * Lists the two social services a sign-in token may come from.
 */
package com.solderex.rest.auth;

public enum Social {
    Facebook,
    Google,
}
