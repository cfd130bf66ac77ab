/*
 * Returns a list of print jobs together with the queue settings, the counts, and whether the list
 * was narrowed to the current user.
 */
package de.galnevia.printservice.model;

import java.util.ArrayList;
import java.util.List;

public class PrintQueueResponse {
    public boolean enabled;
    public boolean storeRequestsForReprint;
    public boolean autoCleanupEnabled;
    public int retentionDays;
    public int maxStoredJobs;
    public int total;
    public int returned;
    public boolean filteredToCurrentUser;
    public String currentUser;
    public String queueFile;
    public String message;
    /**
     * Starts empty, so jobs is not null on a new response.
     */
    public List<PrintJobRecord> jobs = new ArrayList<>();
}
