/*
 * Pairs a social sign-in token with the Social service that issued it.
 */
package com.solderex.rest.auth;

public class ParamAuthSocial {

    public String token;

    public Social service;

    public ParamAuthSocial(String token, Social service) {
        this.token = token;
        this.service = service;
    }
}
