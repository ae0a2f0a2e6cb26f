/*
 * Collects per-file import failures and turns a batch of them into one thrown
 * DocumentImportException. Each ImportFailure holds the file, the importer, the exception and a
 * message worked out when it is built. throwImportFailures walks the list and may rethrow one
 * failure directly. Otherwise it builds one HTML message from formatMessage output, which uses
 * stripSupportNote and escapeHtml, then appends a support note. The original exception is kept as
 * the cause only when exactly one failure remains.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.plugin.ProOnlyException;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class ImportFailure {
    private final File sourceFile;
    private final DocumentFileImporter importer;
    private final DocumentImportException exception;
    private final String errorMessage;

    ImportFailure(File sourceFile, DocumentFileImporter importer, DocumentImportException exception) {
        this.sourceFile = sourceFile;
        this.importer = importer;
        this.exception = exception;

        // The message falls back in order: the exception's message, then its cause's message, then
        // the cause's simple class name, then an empty string; the asserts fire on the last two
        // only when assertions are enabled.
        if(exception.getMessage() != null) {
            errorMessage = exception.getMessage();
        }else if(exception.getCause() != null) {
            if(exception.getCause().getMessage() != null) {
                errorMessage = exception.getCause().getMessage();
            }else {
                assert false : "DocumentImportException with no message";
                errorMessage = exception.getCause().getClass().getSimpleName();
            }
        }else {
            assert false : "DocumentImportException with no message";
            errorMessage = "";
        }
    }

    /**
     * Removes one trailing copy of the note, so a message that already ends with it does not show
     * it again before the single note appended to the combined message.
     */
    private static String stripSupportNote(String errorMessage) {
        return errorMessage.endsWith(CONTACT_SUPPORT_NOTE) ?
                errorMessage.substring(0, errorMessage.length() - CONTACT_SUPPORT_NOTE.length()) :
                errorMessage;
    }

    /**
     * Returns normally only for an empty list; any non-empty list ends in a throw.
     */
    static void throwImportFailures(List<ImportFailure> failures) throws DocumentImportException {

        if(failures.isEmpty()) {
            return;
        }
        // The first failure that matches one of the first three branches throws at once, so usages
        // are recorded only for failures checked before it.
        for (ImportFailure failure : failures) {
            if (ErrorUtilities.shouldRethrowUnchanged(failure.errorMessage)) {
                // thrown as is, without the combined error message
                throw failure.exception;
            } else if (failure.exception instanceof ProOnlyException) {
                // thrown as is, without the support note
                throw failure.exception;
            } else if (ErrorUtilities.isOutOfDiskSpace(failure.exception)) {
                throw new DocumentImportException("Out of disk space", failure.exception);
            } else {
                // record non-disk-space errors as usages
                UsageTrackingConstants.recordUsage(
                        "failedToImportExtension=" + FileUtilities.getFileNameExtension(failure.sourceFile));
            }
        }

        // throw a single exception listing all of the files that failed

        StringBuilder fullErrorMessage = new StringBuilder();
        StringBuilder errorMoreDetails = new StringBuilder();
        // Example: with 12 failures, the header reads "12 of these files…", messages for the first
        // ten follow, then the support note, then all 12 file names.
        if(failures.size() > 10) {
            // add a summary listing all of the failing files, as well as the first 10 errors from these files:

            errorMoreDetails.append("\n\nAll failing files:\n");

            errorMoreDetails.append(StringUtils.join(failures.stream().map(f -> f.sourceFile.getName()).toArray(), ", "));

            fullErrorMessage.append(failures.size()).append(" of these files could not be imported.  " +
                    "Error messages from the first ten are listed below:\n\n");
            // The size was already written to the header; after this, later size checks see 10, so
            // multipleFiles stays true and no cause is attached.
            failures = failures.subList(0, 10);
        }else if(failures.size() > 1) {
            fullErrorMessage.append(failures.size()).append(" of these files could not be imported:\n\n");
        }

        for (ImportFailure failure : failures) {
            // With several files each message follows its header inline; a single failure places
            // it two line breaks below the bold header.
            fullErrorMessage.append(failure.formatMessage(failures.size() > 1)).append("\n");
        }
        fullErrorMessage.append(CONTACT_SUPPORT_NOTE);
        fullErrorMessage.append(errorMoreDetails);

        // Only a single failure keeps its exception as the cause, since several failures have no
        // one cause to pick.
        Throwable combinedThrowable = failures.size() == 1 ? failures.get(0).exception : null;

        throw new DocumentImportException(fullErrorMessage.toString(), combinedThrowable);

    }

    private String formatMessage(boolean multipleFiles) {
        StringBuilder ret = new StringBuilder();

        ret.append("<b>");

        // A message that already starts with the prefix gets a generic heading, so the prefix is
        // not repeated in front of the file name.
        if(errorMessage.startsWith(FAILED_PREFIX)) {
            ret.append("Import failure");
        }else {
            ret.append(FAILED_PREFIX).append(" ").append(sourceFile.getName());
        }

        ret.append("</b> (").append(importer.getFileTypeDescription()).append(" importer): ");

        // Stripping must come before escaping, because escaping turns the note's span markup into
        // entities and endsWith would then no longer match.
        ret.append(escapeHtml((multipleFiles ? "" : "\n\n") + stripSupportNote(errorMessage)));

        return ret.toString();
    }

    private static final String FAILED_PREFIX = "Failed to import";

    private static String CONTACT_SUPPORT_NOTE =
            "\n<span style=\"font-size:90%; color:#444444\">If you believe this is not a problem with the file(s), but rather, the problem is with the Geneious importer, " +
            "please send the file and the above error message to us using Help > Contact Support from the menu.</span>";

    /**
     * Only angle brackets and newlines are converted; ampersands pass through unchanged.
     */
    private static String escapeHtml(String in) {
        return in.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }
}
