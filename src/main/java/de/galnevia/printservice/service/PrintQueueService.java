/*
 * Keeps a history of print jobs and the queue settings in two JSON files, and every synchronized
 * method reads them from disk on each call rather than caching them. settings() is the entry point
 * for the configuration, and normalize() clamps the values before anything else uses them. Saving
 * a job updates or adds it by jobId, then trims the list by age and by maximum count. Reading with
 * auto cleanup on can prune the jobs file and rewrite it. Listing limits non-admin callers to
 * their own jobs, filters, sorts newest first and caps the result.
 */
package de.galnevia.printservice.service;

import com.fasterxml.jackson.core.type.TypeReference;

import de.galnevia.printservice.model.AuthIdentity;
import de.galnevia.printservice.model.PrintJobRecord;
import de.galnevia.printservice.model.PrintQueueMaintenanceResponse;
import de.galnevia.printservice.model.PrintQueueResponse;
import de.galnevia.printservice.model.PrintQueueSettings;
import de.galnevia.printservice.model.PrintQueueSettingsUpdateRequest;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PrintQueueService {
    /**
     * Captures the full generic type List<PrintJobRecord> through an anonymous TypeReference
     * subclass, which List.class would lose to erasure.
     */
    private static final Type LIST_TYPE = new TypeReference<List<PrintJobRecord>>(){}.getType();

    public synchronized boolean isEnabled() {
        return settings().enabled;
    }

    /**
     * normalize already forces storeRequestsForReprint to false for a disabled queue, so this
     * check on enabled is a second guard.
     */
    public synchronized boolean storeRequestsForReprint() {
        PrintQueueSettings s = settings();
        return s.enabled && s.storeRequestsForReprint;
    }

    /**
     * Re-reads and clamps the settings on every call, so callers always see values inside
     * normalize's ranges, even if the file was edited by hand.
     */
    public synchronized PrintQueueSettings settings() {
        PrintQueueSettings s = JsonFiles.read(ConfigPaths.queueSettingsFile(), PrintQueueSettings.class, new PrintQueueSettings());
        normalize(s);
        return s;
    }

    /**
     * Applies a partial update: any null field in the request keeps its stored value, and a null
     * request just re-normalizes and rewrites the current settings.
     */
    public synchronized PrintQueueSettings updateSettings(PrintQueueSettingsUpdateRequest request) {
        PrintQueueSettings s = settings();
        if (request != null) {
            if (request.enabled != null) s.enabled = request.enabled;
            if (request.storeRequestsForReprint != null) s.storeRequestsForReprint = request.storeRequestsForReprint;
            if (request.autoCleanupEnabled != null) s.autoCleanupEnabled = request.autoCleanupEnabled;
            if (request.retentionDays != null) s.retentionDays = request.retentionDays;
            if (request.maxStoredJobs != null) s.maxStoredJobs = request.maxStoredJobs;
        }
        // Clamps before writing, so an out-of-range request is stored clamped, for example
        // retentionDays 5000 becomes 3650.
        normalize(s);
        JsonFiles.write(ConfigPaths.queueSettingsFile(), s);
        // The settings are saved first and cleanup runs afterwards with force false, so a disabled
        // queue keeps its stored jobs untouched here.
        if (s.autoCleanupEnabled) cleanupInternal(s, s.retentionDays, false);
        return s;
    }

    public synchronized void save(PrintJobRecord record) {
        PrintQueueSettings s = settings();
        // While the queue is disabled the record is dropped without an error.
        if (!s.enabled) return;
        List<PrintJobRecord> jobs = readAllInternal();
        boolean updated = false;
        for (int i = 0; i < jobs.size(); i++) {
            // Only the first entry with the same jobId is replaced. A record whose jobId is null
            // never matches, so it is always appended.
            if (jobs.get(i) != null && record.jobId != null && record.jobId.equals(jobs.get(i).jobId)) {
                jobs.set(i, record);
                updated = true;
                break;
            }
        }
        if (!updated) jobs.add(record);
        jobs = applyLimits(jobs, s);
        JsonFiles.write(ConfigPaths.printJobsFile(), jobs);
    }

    /**
     * Reading has a side effect: with auto cleanup on, expired or excess jobs are removed from the
     * file before the list is returned.
     */
    public synchronized List<PrintJobRecord> readAll() {
        PrintQueueSettings s = settings();
        if (s.autoCleanupEnabled) {
            cleanupInternal(s, s.retentionDays, false);
        }
        return readAllInternal();
    }

    private List<PrintJobRecord> readAllInternal() {
        return JsonFiles.read(ConfigPaths.printJobsFile(), LIST_TYPE, new ArrayList<>());
    }

    public synchronized PrintJobRecord get(String jobId) {
        if (!settings().enabled) throw new IllegalStateException("Print queue is disabled. No print jobs are stored for reprint/history.");
        if (jobId == null || jobId.isBlank()) throw new IllegalArgumentException("jobId is required");
        // Goes through readAll, so a job already past retention is pruned first and reported as
        // not found.
        for (PrintJobRecord job : readAll()) {
            if (job != null && jobId.equals(job.jobId)) return job;
        }
        throw new IllegalArgumentException("Print job not found: " + jobId);
    }

    /**
     * Builds one page of the queue for a caller and always reports the current settings. When the
     * queue is disabled, the job list is simply empty.
     */
    public synchronized PrintQueueResponse list(Map<String, String> query, AuthIdentity identity) {
        AuthIdentity effective = identity == null ? anonymous() : identity;
        PrintQueueSettings s = settings();
        List<PrintJobRecord> all = s.enabled ? readAll() : new ArrayList<>();
        String user = string(query, "user");
        String status = string(query, "status");
        String printerAlias = string(query, "printerAlias");
        String templateName = string(query, "templateName");
        String full = string(query, "full");
        boolean includeRequest = booleanValue(query, "includeRequest", false);
        // A missing or non-numeric limit gives 100. The range is then clamped, so limit=5000
        // becomes 1000 and limit=0 becomes 1.
        int limit = intValue(query, "limit", 100);
        if (limit < 1) limit = 1;
        if (limit > 1000) limit = 1000;

        boolean admin = isAdmin(effective);
        boolean fullList = admin && booleanValue(full, false);
        boolean filteredToCurrentUser = false;
        // Filters on the name newAcceptedRecord stores: a caller without a user name sees the "anonymous" jobs.
        String currentUser = recordedUserName(effective);
        // Non-admins are forced onto their own name, whatever user they asked for. Admins without
        // a user filter and without full=true also get only their own jobs. With full=true they
        // see every user unless they name one.
        if (!admin) {
            user = currentUser;
            filteredToCurrentUser = true;
        } else if ((user == null || user.isBlank()) && !fullList) {
            user = currentUser;
            filteredToCurrentUser = true;
        }

        List<PrintJobRecord> filtered = new ArrayList<>();
        for (PrintJobRecord job : all) {
            if (job == null) continue;
            // Matching is trimmed and case-insensitive. A job whose field is null fails any
            // non-blank filter on that field.
            if (user != null && !user.isBlank() && !equalsIgnoreCase(user, job.userName)) continue;
            if (status != null && !status.isBlank() && !equalsIgnoreCase(status, job.status)) continue;
            if (printerAlias != null && !printerAlias.isBlank() && !equalsIgnoreCase(printerAlias, job.printerAlias)) continue;
            if (templateName != null && !templateName.isBlank() && !equalsIgnoreCase(templateName, job.templateName)) continue;
            filtered.add(copyForList(job, includeRequest));
        }
        // Sorts on the createdAt text in descending order. A null is treated as an empty string,
        // which is the smallest value, so such jobs land last.
        filtered.sort(Comparator.comparing((PrintJobRecord j) -> nullToEmpty(j.createdAt)).reversed());
        // total counts all matches before the limit cuts the list, so total can be larger than
        // returned.
        int total = filtered.size();
        if (filtered.size() > limit) filtered = new ArrayList<>(filtered.subList(0, limit));

        PrintQueueResponse response = new PrintQueueResponse();
        response.enabled = s.enabled;
        response.storeRequestsForReprint = s.storeRequestsForReprint;
        response.autoCleanupEnabled = s.autoCleanupEnabled;
        response.retentionDays = s.retentionDays;
        response.maxStoredJobs = s.maxStoredJobs;
        response.total = total;
        response.returned = filtered.size();
        response.filteredToCurrentUser = filteredToCurrentUser;
        response.currentUser = effective.userName;
        response.queueFile = ConfigPaths.printJobsFile().toString();
        response.message = s.enabled
                ? (s.storeRequestsForReprint ? "Queue enabled. Reprint is possible for stored jobs." : "Queue enabled, but original print requests are not stored. Reprint is disabled for new jobs.")
                : "Queue disabled. Print jobs are not stored for history/reprint.";
        response.jobs = filtered;
        return response;
    }

    public synchronized PrintQueueMaintenanceResponse clearAll() {
        PrintQueueSettings s = settings();
        int before = readAllInternal().size();
        // Empties the history even when the queue is disabled. The before count gives the number
        // of removed entries.
        JsonFiles.write(ConfigPaths.printJobsFile(), new ArrayList<PrintJobRecord>());
        return maintenanceResponse(s, before, 0, "Print queue/history cleared.");
    }

    public synchronized PrintQueueMaintenanceResponse cleanupOlderThanDays(int olderThanDays) {
        PrintQueueSettings s = settings();
        // A negative age becomes 0, which skips age pruning and applies only the maximum count.
        // force=true runs even on a disabled queue and always rewrites the file.
        if (olderThanDays < 0) olderThanDays = 0;
        return cleanupInternal(s, olderThanDays, true);
    }

    /**
     * Admins pass at once. Anyone else must have a userName equal to the job's, trimmed and
     * ignoring case. A null identity is checked as "anonymous".
     */
    public void assertCanSee(PrintJobRecord job, AuthIdentity identity) {
        AuthIdentity effective = identity == null ? anonymous() : identity;
        if (isAdmin(effective)) return;
        if (!equalsIgnoreCase(effective.userName, job.userName)) {
            throw new SecurityException("Access denied. Users can only access their own print jobs unless they have ADMIN scope.");
        }
    }

    /**
     * Either the ADMIN or the ALL scope counts as admin.
     */
    public boolean isAdmin(AuthIdentity identity) {
        return identity != null && (identity.hasScope("ADMIN") || identity.hasScope("ALL"));
    }

    public PrintJobRecord newAcceptedRecord(String jobId, AuthIdentity identity) {
        AuthIdentity effective = identity == null ? anonymous() : identity;
        PrintJobRecord record = new PrintJobRecord();
        record.jobId = jobId;
        record.status = "ACCEPTED";
        // createdAt and updatedAt share one instant, as ISO-8601 UTC text. This is the format
        // parseInstant and the sorting read back.
        record.createdAt = Instant.now().toString();
        record.updatedAt = record.createdAt;
        record.userName = recordedUserName(effective);
        // With no display name, the recorded user name is used, which may be "anonymous".
        record.displayName = effective.displayName == null ? record.userName : effective.displayName;
        record.tokenName = effective.tokenName;
        return record;
    }

    /**
     * force skips the disabled check and also forces the write. Without force, the file is
     * rewritten only when the count changed.
     */
    private PrintQueueMaintenanceResponse cleanupInternal(PrintQueueSettings s, int olderThanDays, boolean force) {
        List<PrintJobRecord> jobs = readAllInternal();
        int before = jobs.size();
        if (!s.enabled && !force) {
            return maintenanceResponse(s, before, before, "Queue disabled; cleanup not required.");
        }
        if (olderThanDays <= 0) {
            jobs = applyMaxStoredJobs(jobs, s.maxStoredJobs);
        } else {
            // For example, olderThanDays 30 drops jobs created more than 30 days before now. Jobs
            // with a missing or unparsable createdAt are kept, while null entries are dropped.
            Instant threshold = Instant.now().minus(olderThanDays, ChronoUnit.DAYS);
            List<PrintJobRecord> kept = new ArrayList<>();
            for (PrintJobRecord job : jobs) {
                if (job == null) continue;
                Instant created = parseInstant(job.createdAt);
                if (created != null && created.isBefore(threshold)) continue;
                kept.add(job);
            }
            jobs = applyMaxStoredJobs(kept, s.maxStoredJobs);
        }
        int after = jobs.size();
        if (after != before || force) JsonFiles.write(ConfigPaths.printJobsFile(), jobs);
        String msg = olderThanDays > 0 ? "Removed print jobs older than " + olderThanDays + " days." : "Applied queue maximum size retention.";
        return maintenanceResponse(s, before, after, msg);
    }

    private List<PrintJobRecord> applyLimits(List<PrintJobRecord> jobs, PrintQueueSettings s) {
        List<PrintJobRecord> out = jobs == null ? new ArrayList<>() : new ArrayList<>(jobs);
        // Age pruning here needs both auto cleanup and a positive retentionDays. Unlike
        // cleanupInternal, null entries survive this step.
        if (s.autoCleanupEnabled && s.retentionDays > 0) {
            Instant threshold = Instant.now().minus(s.retentionDays, ChronoUnit.DAYS);
            out.removeIf(j -> j != null && parseInstant(j.createdAt) != null && parseInstant(j.createdAt).isBefore(threshold));
        }
        return applyMaxStoredJobs(out, s.maxStoredJobs);
    }

    /**
     * A maxStoredJobs of 0 means no limit. Otherwise the newest entries are kept: 7 jobs with a
     * maximum of 5 keep the 5 latest by createdAt. The given list is sorted in place, but only
     * when trimming is needed.
     */
    private List<PrintJobRecord> applyMaxStoredJobs(List<PrintJobRecord> jobs, int maxStoredJobs) {
        if (jobs == null) return new ArrayList<>();
        if (maxStoredJobs > 0 && jobs.size() > maxStoredJobs) {
            jobs.sort(Comparator.comparing((PrintJobRecord j) -> nullToEmpty(j.createdAt)).reversed());
            return new ArrayList<>(jobs.subList(0, maxStoredJobs));
        }
        return jobs;
    }

    private PrintQueueMaintenanceResponse maintenanceResponse(PrintQueueSettings s, int before, int after, String message) {
        PrintQueueMaintenanceResponse response = new PrintQueueMaintenanceResponse();
        response.enabled = s.enabled;
        response.settings = s;
        response.before = before;
        response.after = after;
        // Kept at zero or above, in case a caller passes after greater than before.
        response.removed = Math.max(0, before - after);
        response.message = message;
        return response;
    }

    private PrintJobRecord copyForList(PrintJobRecord job, boolean includeRequest) {
        // With includeRequest the stored object itself is returned. Otherwise any field not
        // assigned below stays at its default in the copy, and metadata is shared by reference.
        if (includeRequest) return job;
        PrintJobRecord copy = new PrintJobRecord();
        copy.jobId = job.jobId;
        copy.status = job.status;
        copy.createdAt = job.createdAt;
        copy.updatedAt = job.updatedAt;
        copy.userName = job.userName;
        copy.displayName = job.displayName;
        copy.tokenName = job.tokenName;
        copy.printerAlias = job.printerAlias;
        copy.systemName = job.systemName;
        copy.templateName = job.templateName;
        copy.documentName = job.documentName;
        copy.renderMode = job.renderMode;
        copy.contentType = job.contentType;
        copy.copies = job.copies;
        copy.renderedBytes = job.renderedBytes;
        copy.message = job.message;
        copy.reprintOfJobId = job.reprintOfJobId;
        copy.metadata = job.metadata;
        return copy;
    }

    /**
     * Clamps retentionDays to 0–3650 and maxStoredJobs to 0–1,000,000. In both, 0 turns that kind
     * of pruning off.
     */
    private void normalize(PrintQueueSettings s) {
        if (s.retentionDays < 0) s.retentionDays = 0;
        if (s.retentionDays > 3650) s.retentionDays = 3650;
        if (s.maxStoredJobs < 0) s.maxStoredJobs = 0;
        if (s.maxStoredJobs > 1000000) s.maxStoredJobs = 1000000;
        if (!s.enabled) s.storeRequestsForReprint = false;
    }

    private Instant parseInstant(String value) {
        // Blank or malformed text gives null, and the cleanup paths treat null as a job to keep.
        try { return value == null || value.isBlank() ? null : Instant.parse(value); } catch (Exception e) { return null; }
    }

    private String string(Map<String, String> query, String key) { return query == null ? null : query.get(key); }
    private boolean booleanValue(Map<String, String> query, String key, boolean def) { return booleanValue(string(query, key), def); }
    /**
     * Only a blank value falls back to the default. Any other text outside true/1/yes/ja, for
     * example "no", gives false.
     */
    private boolean booleanValue(String value, boolean def) {
        if (value == null || value.isBlank()) return def;
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("ja");
    }
    /**
     * A missing key passes null to parseInt, which throws NumberFormatException, so the default is
     * returned.
     */
    private int intValue(Map<String, String> query, String key, int def) { try { return Integer.parseInt(string(query, key)); } catch (Exception e) { return def; } }
    /**
     * Returns false when either side is null, so a null never matches anything, not even another
     * null.
     */
    private boolean equalsIgnoreCase(String a, String b) { return a != null && b != null && a.trim().equalsIgnoreCase(b.trim()); }
    private String nullToEmpty(String value) { return value == null ? "" : value; }
    private String recordedUserName(AuthIdentity identity) { return identity.userName == null ? "anonymous" : identity.userName; }
    private AuthIdentity anonymous() { AuthIdentity i = new AuthIdentity(); i.userName = "anonymous"; i.displayName = "Anonymous"; return i; }
}
