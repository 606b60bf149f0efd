/*
 * Holds the token that Gson reads from the JSON key Bearer.
 */
package com.solderex.rest.auth;

import com.google.gson.annotations.SerializedName;

public class ResponseAuth {
    @SerializedName("Bearer")
    public String token;
}
