/*
 * Credentials sent to create an account: an email and a password.
 */
package com.solderex.rest.users;

public class ParamCreateUser {

    public String email;
    public String password;

}
