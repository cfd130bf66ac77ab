/*
 * Reports a queue cleanup: the job counts before and after, how many were removed, and the
 * settings in force.
 */
package de.galnevia.printservice.model;

public class PrintQueueMaintenanceResponse {
    public boolean enabled;
    public int before;
    public int after;
    public int removed;
    public String message;
    public PrintQueueSettings settings;
}
