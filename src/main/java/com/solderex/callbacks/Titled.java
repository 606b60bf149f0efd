/*
 * Implemented by objects that supply a string title for display.
 */
package com.solderex.callbacks;

public interface Titled {
    String getTitle();
}
