/*
 * Unwraps the user object found under the JSON "data" key.
 */
package com.solderex.rest.users;

import com.google.gson.annotations.SerializedName;

import com.solderex.entities.User;

public class ResponseUser {
    @SerializedName("data")
    public User user;
}
