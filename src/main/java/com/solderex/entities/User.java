/*
 * User profile record with string dates. isPremium treats any non-null datePremium as premium,
 * whatever text it holds.
 */
package com.solderex.entities;

public class User extends IdEntity {

    public String name;
    public String nick;
    public String email;
    public String sex;
    public String birthday;
    public String timezone;
    public String datePremium;
    public String lastLogin;
    public String lastActivity;
    public int cityId;
    public String description;

    public boolean isPremium() {
        return datePremium != null;
    }
}
