/*
 * Holds one failed import (the file, the importer and the exception) and merges a batch of such
 * failures into a single DocumentImportException with an HTML message. The constructor picks the
 * text to show from the exception or its cause. throwCombinedFailure first rethrows some failures
 * unchanged or as an out-of-disk-space error and records each failing extension for usage
 * tracking. Otherwise it lists the per-file messages, capped at ten, appends the support note
 * once, and for larger batches adds the full list of failing file names after it.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.plugin.LicensedOnlyException;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class ImportFailureReport {
    private final File file;
    private final DocumentFileImporter importer;
    private final DocumentImportException exception;
    private final String errorMessage;

    ImportFailureReport(File file, DocumentFileImporter importer, DocumentImportException e) {
        this.file = file;
        this.importer = importer;
        this.exception = e;

        // The fallback order is the exception message, then the cause's message, then the cause's
        // class simple name, then an empty string. The assertions only fire when assertions are
        // enabled.
        if(e.getMessage() != null) {
            errorMessage = e.getMessage();
        }
        else {
            Throwable cause = e.getCause();
            if(cause != null) {
                if(cause.getMessage() != null) {
                    errorMessage = cause.getMessage();
                }
                else {
                    assert false : "DocumentImportException with no message";
                    errorMessage = cause.getClass().getSimpleName();
                }
            }
            else {
                assert false : "DocumentImportException with no message";
                errorMessage = "";
            }
        }
    }

    /**
     * Removes only a trailing note, so an individual message that already ends with it does not
     * repeat the note appended to the combined message.
     */
    private static String stripSupportNote(String errorMessage) {
        if(errorMessage.endsWith(CONTACT_SUPPORT_NOTE)) {
            return errorMessage.substring(0, errorMessage.length() - CONTACT_SUPPORT_NOTE.length());
        }
        return errorMessage;
    }

    /**
     * Returns normally for an empty list and throws in every other case.
     */
    static void throwCombinedFailure(List<ImportFailureReport> failures) throws DocumentImportException {
        if (failures.isEmpty()) {
            return;
        }

        // The checks run in list order, so the first matching failure is thrown. Only failures
        // before it get their extension recorded.
        for (ImportFailureReport failure : failures) {
            if(ErrorUtilities.isSelfContainedErrorMessage(failure.errorMessage)) {
                throw failure.exception;
            }
            if(failure.exception instanceof LicensedOnlyException) {
                throw failure.exception;
            }

            if(ErrorUtilities.isOutOfDiskSpace(failure.exception)) {
                throw new DocumentImportException("Out of disk space", failure.exception);
            }
            UsageTrackingConstants.recordFailure(
                    "failedToImportExtension=" + FileUtilities.getFileNameExtension(failure.file));
        }

        StringBuilder messageBuilder = new StringBuilder();
        StringBuilder rawMessageBuilder = new StringBuilder();

        // For example, 15 failures give a header counting 15, detailed messages for the first ten,
        // and all 15 names appended after the support note.
        if(failures.size() > 10) {
            rawMessageBuilder.append("\n\nAll failing files:\n")
                    .append(StringUtils.join(failures.stream().map(failure -> failure.file.getName()).toArray(), ", "));
            messageBuilder.append(failures.size()).append(" of these files could not be imported.  Error messages from the first ten are listed below:\n\n");
            // Reassigns the local list, so every later size check sees at most ten entries.
            failures = failures.subList(0, 10);
        }
        else if(failures.size() > 1) {
            messageBuilder.append(failures.size()).append(" of these files could not be imported:\n\n");
        }

        for (ImportFailureReport failure : failures) {
            // The flag is true for two or more failures, which drops the blank line before each
            // message.
            messageBuilder.append(failure.formatFailureMessage(failures.size() > 1)).append("\n");
        }
        messageBuilder.append(CONTACT_SUPPORT_NOTE);

        // The original exception is kept as the cause only when exactly one failure remains. The
        // raw name list is appended without going through escapeHtml.
        throw new DocumentImportException(messageBuilder.toString() + rawMessageBuilder.toString(), failures.size() == 1 ? failures.get(0).exception : null);
    }

    /**
     * For example, a message "Failed to import x..." gets the heading "Import failure", while any
     * other message gets "Failed to import a.gb" with the file name.
     */
    private String formatFailureMessage(boolean inListMessage) {
        StringBuilder builder = new StringBuilder("<b>");
        if(errorMessage.startsWith(IMPORT_FAILED_PREFIX)) {
            builder.append("Import failure");
        }
        else {
            builder.append(IMPORT_FAILED_PREFIX).append(" ").append(file.getName());
        }
        return builder.append("</b> (").append(importer.getFileTypeDescription())
                .append(" importer): ").append(escapeHtml((inListMessage ? "" : "\n\n") + stripSupportNote(errorMessage))).toString();
    }

    private static String CONTACT_SUPPORT_NOTE = "\n<span style=\"font-size:90%; color:#444444\">If you believe this is not a problem with the " +
            "file(s), but rather, the problem is with the Geneious importer, please send the file and the above error message to us using " +
            "Help > Contact Support from the menu.</span>";

    private static final String IMPORT_FAILED_PREFIX = "Failed to import";

    /**
     * Replaces angle brackets with entities and newlines with <br>, so the error text shows
     * literally inside the surrounding HTML.
     */
    private static String escapeHtml(String errorMessage) {
        return errorMessage.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }
}
