/*
 * Serializable base class whose only contract is a boxed Long id, which DatabaseHelper's generic
 * methods use as their type bound.
 */
package com.solderex.entities;

import java.io.Serializable;

public abstract class Entity implements Serializable {
    public abstract Long getId();
}
