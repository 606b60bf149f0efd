/*
 * Base for records whose id the database generates. The id starts at -1, which isNew reads as
 * unsaved; isNew unboxes id, so id must not be null.
 */
package com.solderex.entities;

import com.j256.ormlite.field.DatabaseField;

public abstract class GeneratedIdEntity extends Entity {

    @DatabaseField(generatedId = true)
    public Long id = -1L;

    @Override
    public Long getId() {
        return id;
    }

    public boolean isNew() {
        return id == -1L;
    }
}
