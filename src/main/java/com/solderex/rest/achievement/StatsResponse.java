/*
 * Holds four integer counters covering whips, completed and total tasks, and deleted
 * guarantorships.
 */
package com.solderex.rest.achievement;

public class StatsResponse {
    public int totalWhips;
    public int completedTasks;
    public int deletedGuarantorships;
    public int totalTasks;
}
