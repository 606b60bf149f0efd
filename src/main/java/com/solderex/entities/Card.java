/*
 * Id-keyed record with text fields and a premium flag, without ORMLite table annotations.
 */
package com.solderex.entities;

public class Card extends IdEntity {

    public String name;
    public String message;
    public String content;

    public boolean isPremium;

}
