/*
 * Experience gained from an action. hasExperience is false for null, zero or negative values.
 */
package com.solderex.rest.utils;

public class ExperienceResponse {
    public Integer experienceReceived;

    public boolean hasExperience() {
        return experienceReceived != null && experienceReceived > 0;
    }
}
