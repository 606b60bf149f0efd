/*
 * Holds a user's experience, current and next titles with their experience thresholds, energy and
 * restore time. The static from() fills an instance from a push-style string map. Numeric fields
 * go through BundleHelper parsing, and text fields are copied as they are. from() never sets
 * userId, so userId stays null unless the caller assigns it.
 */
package com.solderex.rest.guarantor;

import com.solderex.util.BundleHelper;

import java.io.Serializable;
import java.util.Map;

public class ProgressResponse implements Serializable {
    public Long experience;
    public String currentTitle;
    public Long currentTitleId;
    public Long currentTitleExperience;
    public String nextTitle;
    public Long nextTitleId;
    public Long nextTitleExperience;
    public int energy;
    public int totalEnergy;
    public Long restoreInMinute;
    public String action;
    public Long userId;

    /**
     * Reads each field from the map key of the same name. An absent key gives a null text field,
     * or whatever BundleHelper.parseLong or parseInt returns for null.
     */
    public static ProgressResponse from(Map<String, String> data) {
        ProgressResponse progress = new ProgressResponse();
        progress.experience = BundleHelper.parseLong(data.get("experience"));
        progress.currentTitle = data.get("currentTitle");
        progress.currentTitleId = BundleHelper.parseLong(data.get("currentTitleId"));
        progress.currentTitleExperience = BundleHelper.parseLong(data.get("currentTitleExperience"));
        progress.nextTitle = data.get("nextTitle");
        progress.action = data.get("action");
        progress.nextTitleId = BundleHelper.parseLong(data.get("nextTitleId"));
        progress.nextTitleExperience = BundleHelper.parseLong(data.get("nextTitleExperience"));
        progress.energy = BundleHelper.parseInt(data.get("energy"));
        progress.totalEnergy = BundleHelper.parseInt(data.get("totalEnergy"));
        progress.restoreInMinute = BundleHelper.parseLong(data.get("restoreInMinute"));
        return progress;
    }
}
