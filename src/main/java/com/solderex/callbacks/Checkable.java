/*
 * Implemented by objects that report whether they are currently checked.
 */
package com.solderex.callbacks;

public interface Checkable {
    boolean isChecked();
}
