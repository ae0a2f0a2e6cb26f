/*
 * Collects the documents a file importer produces, checks each one with a validator, and saves it
 * through a wrapped callback or by copying it into a writable database folder. Sequences are not
 * saved as they arrive; they go to a MultiFileImportBuilder tracker, and importFromSequenceList
 * later turns them into saved documents. importFile runs one importer over a file, decompressing
 * it first when needed, and clears the per-file state before the run. Callback methods do not
 * throw; they store failures in databaseError or importError, and throwPendingErrors raises them
 * once the importer returns. Saves can be queued to a thread pool, and waitForDocuments must be
 * called to join those saves and raise any failure they recorded.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.ImportSourceNotes;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.utilities.XmlUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import com.nordedex.utilities.Utils;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

class DocumentAggregatingImportCallback extends DocumentFileImporter.ImportCallback {

    /**
     * When non-null, each save is forwarded to this callback instead of being copied into
     * destination, and import notes are added even to documents already in the local repository.
     */
    private final DocumentFileImporter.ImportCallback delegate;
    private final DocumentValidator validator;
    private final ImportUtilities.ImportSource importSource;
    private final Cancelable cancelable;
    /**
     * Receives sequence names and sequences for later combination, and supplies the file count
     * behind getDocumentCount.
     */
    private final MultiFileImportBuilder tracker;
    /**
     * Holds documents saved by the background threads, and also serves as the lock that guards
     * itself and backgroundError.
     */
    private final List<AnnotatedPluginDocument> documents = new ArrayList<>();
    /**
     * Once this or importError is set, hasFailed makes every later addDocument call return null,
     * and importFile rethrows the error through throwPendingErrors.
     */
    private DatabaseServiceException databaseError;
    private DocumentImportException importError;
    private WritableDatabaseService destination;
    /**
     * Documents saved in the foreground for the current file; importFile clears it and
     * importFromSequenceList replaces it with a new list.
     */
    private List<AnnotatedPluginDocument> addedDocuments = new ArrayList<>();
    private File sourceFile;
    private File noteFile;
    private List<File> sourceFiles;
    /**
     * Number of documents queued to the background processor since the last waitForDocuments,
     * which resets it to zero.
     */
    private int backgroundCount;
    private MultiThreadedProcessingSystem<PendingDocument> backgroundProcessor;
    private DatabaseServiceException backgroundError;
    private ProgressListener progress;
    private boolean cancelled;

    /**
     * Thread bounds and batch size handed to MultiThreadedProcessingSystem for background saving.
     */
    private static final int MIN_THREADS = 2;
    private static final int MAX_THREADS = 10;
    private static final int BATCH_SIZE = 4;

    /**
     * The Cancelable supplies the progress listeners used by background saves; the thread pool is
     * created here, so that choice cannot change afterwards.
     */
    DocumentAggregatingImportCallback(DocumentFileImporter.ImportCallback importCallback, WritableDatabaseService destination, DocumentValidator documentValidator,
                                      ImportUtilities.CreateSequenceListAction createSequenceListAction, int totalFileCount, ImportUtilities.ImportSource importSource, boolean addDocumentsInBackgroundThread, Cancelable addDocumentsInBackgroundThreadCancelable) {
        this.delegate = importCallback;
        this.destination = destination;
        this.validator = documentValidator;
        this.importSource = importSource;
        this.tracker = new MultiFileImportBuilder(createSequenceListAction, totalFileCount);
        this.cancelable = addDocumentsInBackgroundThreadCancelable;
        if (addDocumentsInBackgroundThread) {
            startBackgroundProcessing();
        }
    }

    /**
     * Only documents with no database still own their backing files. The file list is read from
     * the document XML and each file is deleted; a read failure is ignored so that cleanup cannot
     * fail an import that already succeeded.
     */
    private static void deleteTempFiles(AnnotatedPluginDocument document) {
        if (document.getDatabase() == null) {
            try {
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>)XmlUtilities.getFileData(document.getPluginDocumentXml(ProgressListener.EMPTY));
                for (File file : files) {
                    file.delete();
                }
            } catch (IOException ignored) {
                /* Couldn't read the temp files */
            }
        }
    }

    /**
     * Keeps the first length characters and passes them to FileUtilities.getLegalFileName with "_"
     * as the replacement argument; for example, "abc/def/" with length 3 gives "abc" before that
     * call. Callers pass a separator index, so length never exceeds the string.
     */
    private static String truncateToLegalName(String name, int length) {
        String moduleName = name.substring(0, length);
        return FileUtilities.getLegalFileName(moduleName, "_");
    }

    /**
     * The full path plus one separator plus the child name must stay under 800 characters; for
     * example, a 790-character path with a 9-character child totals 800 and fails.
     */
    private static boolean fitsPathLength(WritableDatabaseService document, String childName) {
        int carry = 1; //For a child of this service we need a\b (one character for \ or /), so add 1.
        return (document.getFullPath().length() + carry + childName.length()) < 800;
    }

    /**
     * Copies the stream in 1 KB chunks and stops when read returns 0 or -1. The input stream is
     * closed in every case.
     */
    public static File writeToTempFile(String originalName, InputStream in) throws IOException {
        File tempFile = FileUtilities.createTempFile(originalName, true);

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(tempFile));
            byte[] buffer = new byte[1024];
            int numBytes;
            while ((numBytes = in.read(buffer)) > 0) {
                out.write(buffer, 0, numBytes);
            }
            // Closing explicitly lets a write error during close propagate, and nulling out stops
            // the finally block from closing it a second time.
            out.close();
            out = null;
        } finally {
            GeneralUtilities.attemptClose(out);
            GeneralUtilities.attemptClose(in);
        }

        return tempFile;
    }

    /**
     * Each background save passes synchronise=true, so its results and errors go to the shared
     * documents list and backgroundError under that list's lock.
     */
    private void startBackgroundProcessing() {
        backgroundProcessor = new MultiThreadedProcessingSystem<PendingDocument>("importAddDocumentsInBackgroundThread", MIN_THREADS, MAX_THREADS, BATCH_SIZE) {
            public void addPending(PendingDocument pending) {
                saveDocuments(Collections.singletonList(pending.document), pending.subFolderPath, Utils.progressListenerFor(cancelable), true);
            }

            // Groups a batch by subfolder path so each folder gets one copy call; for example,
            // A("x"), B(null) and C("x") become {"x":[A,C], null:[B]}, giving two saveDocuments
            // calls, since HashMap accepts the null key.
            protected void batchProcess(List<PendingDocument> results) {
                Map<String, List<AnnotatedPluginDocument>> uniqueRoots = new HashMap<>();
                for (PendingDocument pendingDocument : results) {
                    String subFolder = pendingDocument.subFolderPath;
                    List<AnnotatedPluginDocument> docs = uniqueRoots.computeIfAbsent(subFolder, k -> new ArrayList<>());
                    docs.add(pendingDocument.document);
                }
                for (Map.Entry<String, List<AnnotatedPluginDocument>> entry : uniqueRoots.entrySet()) {
                    saveDocuments(entry.getValue(), entry.getKey(), Utils.progressListenerFor(cancelable), true);
                }
            }

            // The generic entry point casts the item back to PendingDocument and saves it on its
            // own.
            public void process(Object pending) throws DocumentOperationException {
                addPending((PendingDocument) pending);
            }
        };
        backgroundProcessor.setThresholdToStartThreads(0);
    }

    /**
     * Blocks until every queued save finishes and wraps a pool failure as an import exception.
     * Nulling the processor sends later adds through the foreground path, because
     * addDocumentInternal checks it. Returns the shared list itself, which holds only background
     * saves; foreground saves go to addedDocuments.
     */
    public List<AnnotatedPluginDocument> waitForDocuments() throws DocumentImportException, DatabaseServiceException {
        if (backgroundProcessor != null) {
            try {
                backgroundProcessor.waitForCompletion();
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
            backgroundProcessor = null;
            backgroundCount = 0;
            // A background database failure is raised only here, after all queued work has ended.
            if (backgroundError != null) {
                throw backgroundError;
            }
        }
        return documents;
    }

    /**
     * @return The source the documents are being imported from
     */
    public ImportUtilities.ImportSource getImportSource() {
        return importSource;
    }

    /**
     * @param sequenceName the name of the next nucleotide sequence that needs to be imported
     * @return false to stop the import process
     */
    public boolean addNucleotideSequenceNameOnFirstPass(String sequenceName) {
        if (importError != null) {
            return false;
        }
        try {
            return tracker.startSaving(sequenceName);
        } catch (DocumentOperationException e) {
            // Tracker failures are stored with an empty message so the cause carries the detail;
            // returning false ends the pass.
            importError = new DocumentImportException("", e);
            return false;
        }
    }

    /**
     * @param document the imported document
     * @return null for sequences, otherwise the document as added
     */
    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        if (hasFailed()) {
            return null;
        }

        if (DocumentType.isSequence(document)) {
            DocumentValidator.ValidationResult2 result;
            try {
                result = validator.validateSequence(null, (SequenceDocument) document, false);
            } catch (DocumentImportException e) {
                this.importError = e;
                return null;
            }

            // The validator may return a replacement sequence; null means the sequence was
            // filtered out and is dropped without error.
            document = result.getSequence2();
            //If null then the hit was filtered
            if (document != null) {
                try {
                    tracker.addSequence((SequenceDocument) document);
                } catch (DocumentOperationException e) {
                    importError = new DocumentImportException("", e);
                }
            }
            return null;
        } else {
            // If wrapping fails, importError is set, so the following call returns null at its
            // hasFailed check.
            AnnotatedPluginDocument apd = createAnnotatedDocument(document, ProgressListener.EMPTY);
            return addDocument(apd);
        }
    }

    private boolean hasFailed() {
        return ((databaseError != null) || (importError != null));
    }

    /**
     * IllegalDataException is unchecked, so it is caught here and recorded as an import error, and
     * null is returned.
     */
    private AnnotatedPluginDocument createAnnotatedDocument(PluginDocument document, ProgressListener subtaskProgress) {
        try {
            return DocumentUtilities.createAnnotatedPluginDocument(document, subtaskProgress);
        } catch (IllegalDataException e) {
            importError = new DocumentImportException(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
        return addDocument(document, ProgressListener.EMPTY);
    }


    /**
     * Adds a document without first creating an annotated plugin document
     *
     * @param document the imported document
     * @return the added document
     */
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener) {
        return addDocument(document, progressListener, null);
    }

    /**
     * Adds a document without first creating an annotated plugin document
     *
     * @param document         the imported document
     * @param progressListener track progress of import
     * @param subFolderPath    the rest of the path that document should go into
     * @return the added document, or null if it was rejected or is being added in the background
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener, String subFolderPath) {
        if (hasFailed()) {
            return null;
        }

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();

        DocumentValidator.ValidationResult2 result;
        try {
            result = validator.validateDocument(document);
        } catch (DocumentImportException e) {
            importError = e;
            return null;
        }
        // An invalid result only records the message here; the validator's document, when
        // non-null, is still saved in this call, and the error surfaces later through
        // throwPendingErrors.
        if (!result.isValid()) {
            importError = new DocumentImportException(result.getErrorMessage(), null);
        }

        document = result.getDocument();
        if (document == null) {
            return null;
        }

        compositeProgressListener.beginSubtask();

        AnnotatedPluginDocument savedDocument = addDocumentInternal(document, createImportNote(), compositeProgressListener, subFolderPath, true);
        // A foreground save has already put the document into addedDocuments inside saveDocuments,
        // so the contains check stops it from appearing twice.
        if(savedDocument != null && !addedDocuments.contains(savedDocument)) {
            addedDocuments.add(savedDocument);
        }

        return savedDocument;
    }

    /**
     * Adds the import note when a delegate exists or the document is outside the local repository,
     * unless the importer already attached one. Returns null when the document is queued to the
     * background.
     */
    private AnnotatedPluginDocument addDocumentInternal(AnnotatedPluginDocument document, DocumentNote importNote, ProgressListener progressListener, String subFolderPath, boolean addInBackground) {
        // unless notes have already been added for that file format
        if ((delegate != null || !document.isInLocalRepository()) && !ImportSourceNotes.hasImportNote(document)) {
            ImportSourceNotes.addImportNote(document, importNote);
        }

        // Only documents under LARGE_DOCUMENT_SIZE are queued; for example, a 12,000,000-byte
        // document is saved in the foreground even when background saving is on.
        boolean addDocumentInBackgroundThread = addInBackground && (backgroundProcessor != null) && (document.getSize() < LARGE_DOCUMENT_SIZE);
        if (addDocumentInBackgroundThread) {
            backgroundCount++;
            try {
                backgroundProcessor.add(new PendingDocument(document, subFolderPath));
            } catch (DocumentOperationException e) {
                // The pool's checked exception cannot pass through the callback signature, so it
                // is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return null;
        }
        List<AnnotatedPluginDocument> annotatedPluginDocuments = saveDocuments(Collections.singletonList(document), subFolderPath, progressListener, false);
        return annotatedPluginDocuments.isEmpty() ? null : annotatedPluginDocuments.get(0);
    }

    private static final int LARGE_DOCUMENT_SIZE = 10000000;

    /**
     * With a delegate, every document is forwarded and its return value collected. Without one,
     * documents already in the local repository are returned as they are and the rest are copied
     * into the destination folder; when destination is null those others are neither saved nor
     * returned.
     */
    private List<AnnotatedPluginDocument> saveDocuments(List<AnnotatedPluginDocument> documents, String subFolderPath, ProgressListener progressListener, boolean synchronise) {
        List<AnnotatedPluginDocument> savedDocuments = new ArrayList<>();
        if(delegate != null) {
            for (AnnotatedPluginDocument document : documents) {
                savedDocuments.add(delegate.addDocument(document, progressListener, subFolderPath));
            }
        } else {
            List<AnnotatedPluginDocument> filteredDocuments = new ArrayList<>();
            for (AnnotatedPluginDocument document : documents) {
                if (document.isInLocalRepository()) {
                    // documents already in the local repository are not copied
                    savedDocuments.add(document);
                } else {
                    filteredDocuments.add(document);
                }
            }

            if (!filteredDocuments.isEmpty() && destination != null) {
                WritableDatabaseService folder = getDestinationFolder(subFolderPath);
                // A hidden destination splits progress 10%/90%, first recording the note types at
                // the database root and then copying; otherwise the copy takes all the progress.
                double[] subTasksCost = destination.isHidden() ? new double[]{0.1, 0.9} : new double[]{1};

                CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, subTasksCost);
                try {
                    if(destination.isHidden()) {
                        subProgress.beginSubtask();
                        NoteTypeStorage.getNoteTypeStorage().documentsBatchSavedOrCopiedTo(filteredDocuments, destination.getDatabaseRoot(), subProgress);
                    }

                    subProgress.beginSubtask();
                    savedDocuments.addAll(folder.addDocumentCopies(filteredDocuments, subProgress));

                    // The copies now live in the database, so the temporary files behind the
                    // originals can be removed.
                    for (AnnotatedPluginDocument document : filteredDocuments) {
                        deleteTempFiles(document);
                    }
                } catch (DatabaseServiceException e) {
                    // Failures after cancellation are dropped. Background saves store theirs in
                    // backgroundError under the lock, and foreground saves store theirs in
                    // databaseError.
                    if(!progressListener.isCanceled()) {
                        if (synchronise) {
                            synchronized (this.documents) {
                                backgroundError = e;
                            }
                        } else {
                            databaseError = e;
                        }
                    }
                }
            }
        }
        // Background results go to the shared list under the lock; foreground results go to
        // addedDocuments, which only the calling thread touches.
        if (synchronise) {
            synchronized (this.documents) {
                this.documents.addAll(savedDocuments);
            }
        } else {
            addedDocuments.addAll(savedDocuments);
        }
        return savedDocuments;
    }

    /**
     * Resolves a path relative to destination, or relative to its topmost writable ancestor when
     * the path starts with a separator. For example, "/a/b" climbs to that ancestor, becomes
     * "a/b/", and then creates "a" and then "b" beneath it one level at a time. A folder-creation
     * failure returns the deepest folder reached so far.
     */
    WritableDatabaseService getDestinationFolder(String subFolderPath) {
        if (subFolderPath == null || subFolderPath.length() == 0) {
            return destination;
        }
        WritableDatabaseService document = destination;
        subFolderPath = subFolderPath.replace('/', File.separatorChar);
        if (subFolderPath.startsWith(File.separator)) {
            while (document.getParentService() != null && document.getParentService() instanceof WritableDatabaseService) {
                document = (WritableDatabaseService) document.getParentService();
            }
            subFolderPath = subFolderPath.substring(1);
        }
        if (!subFolderPath.endsWith(File.separator) && subFolderPath.length() > 0) {
            subFolderPath += File.separator;
        }

        // Resolves the first path component under the start folder in advance; it is used as a
        // fallback parent when a deeper path would be too long.
        WritableDatabaseService bottomDocument = getOrCreateFolder(subFolderPath, document);
        while(subFolderPath.contains(File.separator)) {
            int firstSeparator = subFolderPath.indexOf(File.separator);
            String subFolderName = truncateToLegalName(subFolderPath, firstSeparator);
            try {
                if (fitsPathLength(document, subFolderName)) {
                    document = document.createChildFolder(subFolderName);
                } else {
                    //if the path is too long then place it straight in bottom folder without trying parent folders.
                    document = bottomDocument.createChildFolder(subFolderName);
                }
            } catch (DatabaseServiceException e) {
                return document;
            }
            subFolderPath = subFolderPath.substring(firstSeparator + 1);
        }

        return document;
    }

    /**
     * Takes the name up to the first separator, or the whole string if there is none, and creates
     * that child; on failure the parent is returned.
     */
    private WritableDatabaseService getOrCreateFolder(String subFolderPath, WritableDatabaseService document) {
        int firstSeparator = subFolderPath.indexOf(File.separator);
        if (firstSeparator == -1) {
            firstSeparator = subFolderPath.length();
        }
        try {
            String subFolderName = truncateToLegalName(subFolderPath, firstSeparator);
            document = document.createChildFolder(subFolderName);
        } catch (DatabaseServiceException e) {
            return document;
        }
        return document;
    }

    public void setDestination(WritableDatabaseService destination) {
        this.destination = destination;
    }

    /**
     * Resets the per-file errors and results, checks the licence, registers the files with the
     * tracker, and runs the importer. Errors thrown by the importer trigger tracker cleanup before
     * being rethrown; cancellations stay Canceled and everything else is wrapped. Errors the
     * callbacks recorded are raised after the run.
     */
    ImportResult importFile(Options importerOptions, DocumentFileImporter importer, File sourceFile, File noteFile, List<File> sourceFiles, ProgressListener progress) throws DatabaseServiceException, DocumentImportException {
        this.sourceFile = sourceFile;
        this.noteFile = noteFile;
        this.sourceFiles = sourceFiles;
        addedDocuments.clear();
        databaseError = null;
        importError = null;
        // The tracker's file count before this run decides whether cleanUpOnFailure may discard
        // tracker results.
        int before = getDocumentCount();

        assert FileUtilities.exists(sourceFile);

        if (!License.isProVersion() && importer.isProOnly()) {
            throw new ProOnlyException(importer);
        }

        List<File> unimported = new ArrayList<>();

        try {
            this.progress = progress;
            tracker.addSourceFiles(sourceFile, sourceFiles);
            ProgressListener reportingProgress = wrapListener(tracker.wrapProgressListener(importer, progress));

            // Several files go to the importer together, and any files it could not import are
            // kept for the result.
            if (sourceFiles.size() > 1) { //Several files are imported together
                List<File> unimportedFiles = importer.importDocumentsFromMultipleFilesReturningUnimported(importerOptions, sourceFiles, this, reportingProgress);
                unimported.addAll(unimportedFiles);
            } else {
                CompressionUtilities.CompressedFileWrapper compressed = CompressionUtilities.getCompressedFile(sourceFile);
                // Decompression is done here only for compressed files the importer cannot read
                // itself, and never for .geneious files. Decompression takes 35% of the progress
                // and the import takes the rest.
                if (!sourceFile.getName().endsWith(".geneious") && compressed != null && !importer.supportsCompression(compressed.getMethod())) {
                    CompositeProgressListener decompressionProgress = new CompositeProgressListener(reportingProgress, new double[]{DECOMPRESSION_WORK, 1 - DECOMPRESSION_WORK});
                    decompressionProgress.beginSubtask("Decompressing " + sourceFile.getName() + "...");
                    try {
                        InputStream in = compressed.getUncompressedInputStream(decompressionProgress);
                        // Strips .zip or .gz, then cuts the name just after any permissible
                        // extension it contains; for example, "reads.fasta.bak.zip" becomes
                        // "reads.fasta.bak" and then, with extension "fasta", "reads.fasta".
                        String baseName = sourceFile.getName();
                        if (baseName.toLowerCase().endsWith(".zip")) {
                            baseName = baseName.substring(0, baseName.length() - 4);
                        } else if (baseName.toLowerCase().endsWith(".gz")) {
                            baseName = baseName.substring(0, baseName.length() - 3);
                        }

                        for (String extension : importer.getPermissibleExtensions()) {
                            int index = baseName.toLowerCase().indexOf(extension.toLowerCase());
                            if (index != -1) {
                                baseName = baseName.substring(0, index + extension.length());
                            }
                        }

                        sourceFile = writeToTempFile(baseName, in);
                    } catch (IOException e) {
                        // An IOException raised after the user cancelled is reported as a
                        // cancellation rather than as a failure.
                        if (decompressionProgress.isCanceled()) {
                            throw new DocumentImportException.Canceled();
                        } else {
                            throw new DocumentImportException("Failed to uncompress file", e);
                        }
                    }
                    decompressionProgress.beginSubtask();
                    reportingProgress = decompressionProgress;
                }
                Logs.fine("Import file %s size=%,d", sourceFile.toString(), sourceFile.length());
                importer.importDocuments(importerOptions, sourceFile, this, reportingProgress);
            }
            if(reportingProgress.isCanceled()) {
                cancelled = true;
            }

        } catch (DocumentImportException e) {
            Logs.info("Failed to import file: " + e.getMessage());
            cleanUpOnFailure(before);
            if (e instanceof DocumentImportException.Canceled) {
                throw e;
            }
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IllegalDataException e) {
            /* The IllegalDataException class extends RuntimeException, so is not declared as being thrown by the
             importer. This means we must explicitly catch it here. */
            Logs.info("IllegalDataException importing file: " + e.getMessage());
            cleanUpOnFailure(before);
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IOException e) {
            Logs.info("IOException importing file: " + e.getMessage());
            cleanUpOnFailure(before);
            // An interrupted progress stream means the user cancelled.
            if (e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                throw new DocumentImportException.Canceled();
            }
            throw new DocumentImportException(e.getMessage(), e);
        }

        // Checks the caller's own listener as well, since an importer may return normally after
        // being cancelled.
        if (progress.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        // Errors stored by the callbacks during a normal return are cleaned up here and then
        // raised by throwPendingErrors.
        if ((databaseError != null) || (importError != null)) {
            cleanUpOnFailure(before);
        }

        throwPendingErrors();
        Logs.fine("Finished importing file " + sourceFile);

        // The result holds the addedDocuments list itself, not a copy.
        return new ImportResult(addedDocuments, unimported);
    }

    /**
     * Discards tracker results only when the tracker had no files before this run and has some
     * now; for example, before=0 and after=1 discards them, while before=2 keeps the earlier
     * files' results.
     */
    private void cleanUpOnFailure(int docsInFileBeforeImport) {
        if (docsInFileBeforeImport == 0 && getDocumentCount() > 0) {
            tracker.discardResults();
        }
    }

    private static final double DECOMPRESSION_WORK = 0.35;

    /**
     * Forwards all progress updates, and also reports cancellation once importError is a Canceled
     * exception, so the importer stops early.
     */
    private ProgressListener wrapListener(final ProgressListener inner) {
        return new ProgressListener() {
            protected void _setProgress(double fractionCompleted) {
                inner.setProgress(fractionCompleted);
            }

            protected void _setIndeterminateProgress() {
                inner.setIndeterminateProgress();
            }

            protected void _setMessage(String message) {
                inner.setMessage(message);
            }

            @Override
            public boolean isCanceled() {
                return inner.isCanceled() || importError instanceof DocumentImportException.Canceled;
            }
        };
    }

    /**
     * Builds the tracked sequences into documents and saves each one in the foreground. A new list
     * replaces addedDocuments so that an ImportResult already returned keeps its own contents.
     * Returns an empty list when the tracker produced nothing.
     */
    public List<AnnotatedPluginDocument> importFromSequenceList(boolean finishImportForCombiningSequences, DocumentFileImporter importer, boolean addToEmptyFolder) throws DatabaseServiceException, DocumentImportException {
        SequenceListBuilder.DocumentSaver savingCallback = new SequenceListBuilder.DocumentSaver() {
            // Returns null when the user has cancelled or wrapping fails. Otherwise progress is
            // split in two: wrapping, then copying the notes and saving with the sequence-list
            // note as the import note.
            public AnnotatedPluginDocument saveDocument(PluginDocument document, DocumentNote sequenceList, List<DocumentNote> importNotes, ProgressListener progress) {
                //If User cancels the process then progress.isCanceled() returns true.
                if (!progress.isCanceled()) {
                    CompositeProgressListener subtaskProgress = new CompositeProgressListener(progress, 2);
                    AnnotatedPluginDocument apd = createAnnotatedDocument(document, subtaskProgress);
                    if (apd != null & !progress.isCanceled()) {
                        subtaskProgress.beginNextSubtask();
                        AnnotatedPluginDocument.DocumentNotes notes = apd.getDocumentNotes(true);
                        for (DocumentNote importNote : importNotes) {
                            notes.setNote(importNote);
                        }
                        // The notes are saved before addDocumentInternal so the import-note check
                        // there sees them.
                        notes.saveNotes(false);
                        AnnotatedPluginDocument savedDocument = addDocumentInternal(apd, sequenceList, subtaskProgress, null, false);
                        return savedDocument;
                    }
                }
                return null;
            }
        };
        try {
            tracker.setBatchMode(addToEmptyFolder);
            addedDocuments = new ArrayList<>();

            if (tracker.importSequences(finishImportForCombiningSequences, importer, savingCallback, createImportNote(), progress) == null) {
                return Collections.emptyList();
            }
        } catch (DocumentImportException.Canceled e) {
            // Cancellation is recorded rather than thrown, so the documents saved before it are
            // still returned unless an error is pending.
            cancelled = true;
        }

        throwPendingErrors();
        return addedDocuments;
    }


    /**
     * A database error takes precedence; at most one exception is thrown per call.
     */
    private void throwPendingErrors() throws DatabaseServiceException, DocumentImportException {
        if (databaseError != null) {
            Logs.info("Failing to import 1: " + databaseError.getMessage() + " " + ErrorUtilities.toDetailString(databaseError));
            throw databaseError;
        }
        if (importError != null) {
            Logs.info("Failing to import 2: " + importError.getMessage() + " " + ErrorUtilities.toDetailString(importError));
            throw importError;
        }
    }

    /**
     * Reports the tracker's file count, not a count of documents.
     */
    public int getDocumentCount() {
        return tracker.getFileCount();
    }

    public int getBackgroundCount() {
        return backgroundCount;
    }


    /**
     * Returns null before any file has been imported. A separate note file, when given, becomes
     * the note's source, without the list of source files.
     */
    private DocumentNote createImportNote() {
        if (sourceFile == null) {
            return null;
        }
        return noteFile == null ?
                ImportSourceNotes.createSourceNote(sourceFile, sourceFiles)
                : ImportSourceNotes.createSourceNote(noteFile, null);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * One queued background save: the document and the subfolder it should go into.
     */
    private static class PendingDocument {
        final AnnotatedPluginDocument document;
        String subFolderPath;

        public PendingDocument(AnnotatedPluginDocument doc, String subFolderPath) {
            document = doc;
            this.subFolderPath = subFolderPath;
        }
    }

    /**
     * Accumulates import output across files. documents holds everything imported, savedDocuments
     * holds those explicitly marked as saved, files holds the unimported files, and
     * optionsByImporter keeps the first options seen for each importer.
     */
    static class ImportResult {
        final List<AnnotatedPluginDocument> documents;
        final List<AnnotatedPluginDocument> savedDocuments;
        final List<File> files;
        Map<DocumentFileImporter, Pair<Options, List<AnnotatedPluginDocument>>> optionsByImporter;

        public ImportResult(List<AnnotatedPluginDocument> documents, List<File> files) {
            this.documents = documents;
            this.files = files;
            savedDocuments = new ArrayList<>();
            optionsByImporter = new HashMap<>();
        }

        public ImportResult() {
            documents = new ArrayList<>();
            files = new ArrayList<>();
            savedDocuments = new ArrayList<>();
            optionsByImporter = new HashMap<>();
        }

        int count() {
            return documents.size();
        }

        void addDocuments(List<AnnotatedPluginDocument> annotatedPluginDocuments) {
            for(AnnotatedPluginDocument document : annotatedPluginDocuments) {
                addIfAbsent(document, documents);
            }
        }

        /**
         * Merges only the documents and unimported files; the other side's saved documents and
         * options are not carried over.
         */
        void merge(ImportResult result) {
            for(AnnotatedPluginDocument document : result.documents) {
                addIfAbsent(document, documents);
            }
            files.addAll(result.files);
        }

        void addSavedDocuments(List<AnnotatedPluginDocument> annotatedPluginDocuments) {
            for(AnnotatedPluginDocument document : annotatedPluginDocuments) {
                addIfAbsent(document, savedDocuments);
                addIfAbsent(document, documents);
            }
        }

        void addDocument2(AnnotatedPluginDocument document) {
            addIfAbsent(document, savedDocuments);
            addIfAbsent(document, documents);
        }

        /**
         * The first options registered for an importer win; later calls for the same importer are
         * ignored.
         */
        void putOptions(DocumentFileImporter importer, Options options, List<AnnotatedPluginDocument> dataObjects) {
            Pair<Options, List<AnnotatedPluginDocument>> optionsListPair = new Pair<>(options, dataObjects);
            if(!optionsByImporter.containsKey(importer)) {
                optionsByImporter.put(importer, optionsListPair);
            }
        }

        /**
         * Removes duplicates with a linear equals scan, so adding n documents costs O(n²).
         */
        private void addIfAbsent(AnnotatedPluginDocument document, List<AnnotatedPluginDocument> documents) {
            if(!documents.contains(document)) {
                documents.add(document);
            }
        }
    }
}
