/*
 * Adds nothing to Guarantor, so it carries the same User fields.
 */
package com.solderex.entities;

public class Executor extends Guarantor {
}
