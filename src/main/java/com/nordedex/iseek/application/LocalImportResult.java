package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.URN;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;

/**
 * How an import of a Geneious format file by {@link LocalDatabaseExporterImporter} ended: successfully, with an
 * error, or canceled; and, if asked for, which URN each imported document got in place of the one it had in the
 * file.
 */
public class LocalImportResult {
    private final boolean success;
    private final Exception exception;
    private final String errorMessage;
    private final BiMap<URN, URN> urnMap;

    private LocalImportResult(boolean success, Exception exception, String errorMessage, BiMap<URN, URN> urnMap) {
        this.success = success;
        this.exception = exception;
        this.errorMessage = errorMessage;
        this.urnMap = urnMap;
    }

    static LocalImportResult succeeded(BiMap<URN, URN> urnMap) {
        return new LocalImportResult(true, null, null, ImmutableBiMap.copyOf(urnMap != null ? urnMap : HashBiMap.<URN, URN>create()));
    }

    static LocalImportResult failed(Exception exception, String errorMessage) {
        return new LocalImportResult(false, exception, errorMessage, ImmutableBiMap.<URN, URN>of());
    }

    static LocalImportResult canceled() {
        return new LocalImportResult(false, null, "The import was canceled", ImmutableBiMap.<URN, URN>of());
    }

    /**
     * @return true if every document was imported
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * The same as {@link #isSuccess()}.
     */
    public boolean isSuccessful() {
        return success;
    }

    /**
     * @return what went wrong, or null if the import succeeded or was canceled
     */
    public Exception getException() {
        return exception;
    }

    /**
     * @return a description of what went wrong for the user, or null if the import succeeded
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return a description of what went wrong, including the error's own message, or null if the import succeeded
     */
    public String getError() {
        if (success) {
            return null;
        }
        if (exception != null && exception.getMessage() != null && !errorMessage.contains(exception.getMessage())) {
            return errorMessage + ": " + exception.getMessage();
        }
        return errorMessage;
    }

    /**
     * @return for each imported document its URN now (key) and its URN in the file (value); empty if the URNs
     * weren't recorded or not changed
     */
    public BiMap<URN, URN> getUrnMap() {
        return urnMap;
    }
}
