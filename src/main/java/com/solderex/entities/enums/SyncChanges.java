package com.solderex.entities.enums;

/**
 * Pending local change of a stored row; stored as its name (ENUM_STRING), NONE means in sync.
 */
public enum SyncChanges {
    /**
     * Renaming a constant breaks rows stored under the old name. Reordering the constants does
     * not.
     */
    NONE,
    CREATE,
    UPDATE,
    DELETE
}
