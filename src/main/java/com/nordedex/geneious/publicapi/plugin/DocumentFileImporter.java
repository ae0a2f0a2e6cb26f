package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jebl.util.ProgressListener;

/**
 * Imports documents from files of one format.
 */
public abstract class DocumentFileImporter {

    /** Share of an import's progress taken by saving the imported documents, unless an importer says otherwise. */
    private static final double DEFAULT_FRACTION_OF_TIME_TO_SAVE_RESULTS = 0.1;

    /**
     * How sure an importer is that it can read a file.
     */
    public enum AutoDetectStatus {
        ACCEPT_FILE,
        MAYBE,
        REJECT_FILE
    }

    /**
     * @return the format's name, such as "FASTA"
     */
    public abstract String getFileTypeDescription();

    /**
     * @return the file extensions of the format, such as ".fasta"
     */
    public abstract String[] getPermissibleExtensions();

    /**
     * Files compressed in a way the importer doesn't read itself are decompressed before it sees them.
     *
     * @return true if the importer reads files compressed this way itself: by default, if one of its
     * {@link #getPermissibleExtensions() extensions} is the compression's extension (".gz" or ".zip")
     */
    public boolean supportsCompression(CompressionUtilities.CompressionMethod method) {
        String compressionExtension = method == CompressionUtilities.CompressionMethod.GZIP ? ".gz" : ".zip";
        for (String extension : getPermissibleExtensions()) {
            if (extension.toLowerCase(Locale.ROOT).endsWith(compressionExtension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param file             the file
     * @param firstCharacters  the start of the file's contents, read as ISO Latin 1
     * @return whether this importer can read the file
     */
    public abstract AutoDetectStatus tentativeAutoDetect(File file, String firstCharacters);

    /**
     * Imports the documents in a file, passing each to the callback.
     */
    public abstract void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException;

    /**
     * Imports with options from {@link #getOptions}; importers without options import as without them.
     */
    public void importDocuments(Options options, File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importDocuments(file, callback, progressListener);
    }

    /**
     * Imports several files that belong together. An importer that can't do that imports none of them and
     * returns them all, so they are imported one at a time.
     *
     * @return the files not imported
     */
    public List<File> importDocumentsFromMultipleFilesReturningUnimported(Options options, List<File> files, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException {
        return files;
    }

    /**
     * @return options for importing the files, or null for none
     */
    public Options getOptions(List<File> files, ProgressListener progressListener) throws DocumentImportException {
        return null;
    }

    /**
     * @return an identifier that stays the same between runs; by default the class name
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    /**
     * @return true if the importer needs an active licence
     */
    public boolean isProOnly() {
        return false;
    }

    /**
     * @return the share of the import's progress taken by saving the documents
     */
    public double getFractionOfTimeToSaveResults() {
        return DEFAULT_FRACTION_OF_TIME_TO_SAVE_RESULTS;
    }

    /**
     * @return true if the callback may be given documents from a thread other than the one importing
     */
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return false;
    }

    /**
     * @return true if {@link #doPostImportOperation} does something after all files are imported
     */
    public boolean canHavePostImportOperation() {
        return false;
    }

    /**
     * @param options the options the files were imported with (from {@link #getOptions}), or null
     * @return true if {@link #doPostImportOperation} is to run after an import with these options: by default
     * whenever the importer {@link #canHavePostImportOperation() can have} one
     */
    public boolean hasPostImportOperation(Options options) {
        return canHavePostImportOperation();
    }

    /**
     * Works on all the documents imported by this importer once an import is complete. Importers that have
     * nothing to do afterwards ({@link #canHavePostImportOperation()} false) leave the documents as they are.
     */
    public void doPostImportOperation(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DocumentImportException {
        if (canHavePostImportOperation()) {
            throw new UnsupportedOperationException(getClass().getName() + " says it has a post-import operation but doesn't implement it");
        }
    }

    /**
     * Receives imported documents.
     */
    public abstract static class ImportCallback {

        /**
         * @return the document as added (for example saved in a database)
         */
        public abstract AnnotatedPluginDocument addDocument(PluginDocument document);

        public abstract AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document);

        /**
         * Adds a document to a sub-folder of the destination. Callbacks without sub-folders add it as
         * {@link #addDocument(AnnotatedPluginDocument)} does.
         *
         * @param subFolderPath the sub-folder, with "/" between folder names
         */
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener, String subFolderPath) {
            return addDocument(document);
        }
    }
}
