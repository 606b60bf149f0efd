package com.solderex.entities.gamefication;

import com.solderex.entities.IdEntity;

/**
 * Achievement as sent by the server; isOpen is set locally when the user has unlocked it.
 */
public class Achievement extends IdEntity {

    public String name;
    public String description;

    /**
     * Defaults to false, so an achievement stays locked until it is marked.
     */
    public boolean isOpen;
}
