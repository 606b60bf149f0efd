/*
 * Adds nothing to User and keeps the same fields under a separate type.
 */
package com.solderex.entities;

public class Guarantor extends User {
}
