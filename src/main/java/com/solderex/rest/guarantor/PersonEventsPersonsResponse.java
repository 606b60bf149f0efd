/*
 * Pairs a person with their latest event and unread count. getId returns the person's id, so
 * person must be set before getId is called.
 */
package com.solderex.rest.guarantor;

import com.solderex.entities.Entity;
import com.solderex.entities.PersonEvent;
import com.solderex.entities.User;

public class PersonEventsPersonsResponse extends Entity {
    public User person;
    public PersonEvent lastEvent;
    public int unreadCount;

    @Override
    public Long getId() {
        return person.id;
    }
}
