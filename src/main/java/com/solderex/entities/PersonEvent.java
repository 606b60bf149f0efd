/*
 * Plain record of an event involving a person, with read state, string timestamps and a map of
 * extra string parameters that starts empty rather than null.
 */
package com.solderex.entities;

import java.util.HashMap;
import java.util.Map;

public class PersonEvent extends IdEntity {

    public Long personId;
    public Long eventPersonId;
    public String eventType;
    public String dateRead;
    public String dateCreate;
    public String dateUpdate;
    public boolean isPrimary;
    public boolean isRead;
    public String message;
    public String link;
    public Map<String, String> parameters = new HashMap<>();
}
