/*
 * Carries the name, email, password and device messaging token for email authentication, with Gson
 * writing the token under the JSON key firebase_token.
 */
package com.solderex.rest.auth;

import com.google.gson.annotations.SerializedName;

public class ParamAuthEmail {
    public String name;
    public String email;
    public String password;

    @SerializedName("firebase_token")
    public String firebaseToken;

    /**
     * Leaves all four fields null.
     */
    public ParamAuthEmail() {
    }

    public ParamAuthEmail(String name, String email, String password, String firebaseToken) {
        this.name = name;
        this.email = email;
        this.password = password;
        this.firebaseToken = firebaseToken;
    }
}
