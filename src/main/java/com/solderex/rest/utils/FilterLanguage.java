/*
 * A language with a count, as used in task language filters.
 */
package com.solderex.rest.utils;

public class FilterLanguage {
    public String language;
    public Integer count;
}
