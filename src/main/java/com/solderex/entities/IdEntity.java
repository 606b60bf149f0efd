/*
 * Base for stored records whose id comes from outside, not from the database. syncChanges is
 * stored as the enum's name, defaults to NONE in both Java and the column, and is marked for Gson
 * not to serialize.
 */
package com.solderex.entities;

import com.google.gson.annotations.Expose;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.solderex.entities.enums.SyncChanges;

public abstract class IdEntity extends Entity {

    /**
     * For the new entity id is -1.
     */
    @DatabaseField(id = true)
    public Long id = -1L;

    @Expose(serialize = false)
    @DatabaseField(dataType = DataType.ENUM_STRING, defaultValue = "NONE")
    public SyncChanges syncChanges = SyncChanges.NONE;

    @Override
    public Long getId() {
        return id;
    }

    public boolean isNew() {
        return id == -1L;
    }
}
