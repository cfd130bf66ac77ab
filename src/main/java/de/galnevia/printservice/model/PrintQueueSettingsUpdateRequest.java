/*
 * Carries the queue settings to change. Each boxed field stays null when not set.
 */
package de.galnevia.printservice.model;

public class PrintQueueSettingsUpdateRequest {
    public Boolean enabled;
    public Boolean storeRequestsForReprint;
    public Boolean autoCleanupEnabled;
    public Integer retentionDays;
    public Integer maxStoredJobs;
}
