package com.solderex.entities.helpers;

/**
 * Guarantor list filter, sent as JSON; a null field is not filtered on.
 */
public class UserFilter {

    public String name;
    public String nick;
    /**
     * True lists only users online now; null does not filter.
     */
    public Boolean online;

    /**
     * Clears every field, so isActive is false afterwards.
     */
    public void reset() {
        name = null;
        nick = null;
        online = null;
    }

    /**
     * True when at least one field is set.
     */
    public boolean isActive() {
        // online set to false counts as active, since only null means no filter.
        return name != null || nick != null || online != null;
    }
}
