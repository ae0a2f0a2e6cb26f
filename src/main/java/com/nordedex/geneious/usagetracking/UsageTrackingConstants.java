package com.nordedex.geneious.usagetracking;

import com.nordedex.geneious.common.usage.logging.UsageLogManager;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Records what the user does in the usage log ({@link UsageLogManager}), which is only written once the user has
 * agreed to usage tracking. An entry is usually "name=value", e.g. "viewerTabChange=Sequence View".
 */
public final class UsageTrackingConstants {

    /**
     * Codes of the document fields whose values are recorded when documents are used by an operation: their sizes,
     * never their names or contents.
     */
    public static final List<String> TRACKED_DOCUMENT_FIELDS = Collections.unmodifiableList(Arrays.asList(
            DocumentField.SEQUENCE_LENGTH.getCode(),
            DocumentField.SEQUENCE_COUNT.getCode(),
            DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode(),
            DocumentField.PROTEIN_SEQUENCE_COUNT.getCode(),
            DocumentField.NUCLEOTIDES_COUNT.getCode()));

    private UsageTrackingConstants() {
    }

    /**
     * Adds an entry to the usage log, if it is being written.
     */
    public static void log(String entry) {
        Logs.fine("Usage: " + entry);
        UsageLogManager.record(entry);
    }

    /**
     * Logs a problem of usage tracking itself (e.g. a failed upload) and notes it in the usage log.
     */
    public static void logWarning(String message) {
        Logs.warning("Usage tracking: " + message);
        UsageLogManager.record("usageTrackingWarning=" + message);
    }

    /** Same as {@link #log(String)}. */
    public static void trackEvent(String entry) {
        log(entry);
    }

    /** Same as {@link #log(String)}. */
    public static void track(String entry) {
        log(entry);
    }

    /** Same as {@link #log(String)}. */
    public static void trackUsage(String entry) {
        log(entry);
    }

    /** Same as {@link #log(String)}. */
    public static void recordUsage(String entry) {
        log(entry);
    }

    /** Same as {@link #log(String)}. */
    public static void recordEvent(String entry) {
        log(entry);
    }

    /** Same as {@link #log(String)}. */
    public static void recordValue(String entry) {
        log(entry);
    }

    /** Same as {@link #log(String)}. */
    public static void recordFailure(String entry) {
        log(entry);
    }

    /** Same as {@link #log(String)}. */
    public static void logUsageEvent(String entry) {
        log(entry);
    }
}
