/*
 * Holds the queue settings. By default the queue is on and keeps requests for reprint, while auto
 * cleanup is off.
 */
package de.galnevia.printservice.model;

public class PrintQueueSettings {
    public boolean enabled = true;
    public boolean storeRequestsForReprint = true;
    public boolean autoCleanupEnabled = false;
    public int retentionDays = 30;
    public int maxStoredJobs = 5000;
}
