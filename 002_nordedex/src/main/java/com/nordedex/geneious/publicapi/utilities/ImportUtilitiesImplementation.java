/*
 * Puts the public import API into effect by running an importer with an anonymous ImportCallback
 * that checks each delivered document with a DocumentValidator. Each method wraps the caller's
 * progress listener in a CancelableProgressListener, so a validation exception inside the callback
 * can stop the import through cancel(). Once the importer returns, cancellation is checked first
 * and reported as IOException("Cancelled"). After that, the first recorded DocumentImportException
 * is rethrown. The FASTA methods share one static validator that replaces invalid bases. The
 * general methods build a validator from the caller's ActionWhenInvalid.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImportSource;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.SourceOptions;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.plugin.fileimport.DocumentValidator;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * @see ImportUtilities
 */
public class ImportUtilitiesImplementation implements ImportUtilities.Implementation {
    /**
     * Static and shared by both FASTA methods; it is built to replace invalid bases instead of
     * rejecting the sequence.
     */
    private static DocumentValidator documentValidator = new DocumentValidator(new DocumentValidator.InvalidBasesAction(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));

    public List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener _progressListener) throws IOException, DocumentImportException {
        // SequencesForced makes the FASTA importer deliver individual sequences; each is cast to
        // SequenceDocument in the callback below.
        FastaImporter importer = new FastaImporter(alphabet, ImportUtilities.ImportDocumentType.SequencesForced);

        final List<SequenceDocument> sequences = new ArrayList<>();
        final CancelableProgressListener cancelable = new CancelableProgressListener(_progressListener);
        // Only the first failure is kept, because compareAndSet succeeds only while the reference
        // is still null; later failures are dropped.
        final AtomicReference<DocumentImportException> failure = new AtomicReference<>();
        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                try {
                    DocumentValidator.ValidationResult2<? extends SequenceDocument> result = documentValidator.validateSequence(null, (SequenceDocument) document, false);
                    sequences.add(result.getSequence2());
                } catch (DocumentImportException e) {
                    failure.compareAndSet(null, e);
                    // A Canceled exception also cancels the whole import, and the check below then
                    // reports it as IOException, not as the recorded failure.
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelable.cancel();
                    }
                }
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Annotated documents are refused here; only the PluginDocument overload collects
                // sequences.
                throw new UnsupportedOperationException();
            }
        }, cancelable);
        // Cancellation, whether by the caller or by the validator, is checked before the recorded
        // failure, so a cancelled run always surfaces as IOException.
        if(cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(failure.get() != null) {
            throw failure.get();
        }
        return sequences;
    }

    /**
     * Returns null if the importer delivers no document, because the reference starts out null and
     * is set only by the callback.
     */
    public SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener _progressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabet, ImportUtilities.ImportDocumentType.AlignmentForced);

        final AtomicReference<SequenceAlignmentDocument> alignment = new AtomicReference<>(null);
        final CancelableProgressListener cancelable = new CancelableProgressListener(_progressListener);
        final AtomicReference<DocumentImportException> failure = new AtomicReference<>();
        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // A second delivered document throws from inside the callback, so the method
                // accepts at most one alignment per file.
                if(alignment.get() != null) {
                    throw new IllegalStateException("Already have an alignment");
                }
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)document;
                try {
                    DocumentValidator.ValidationResult2<SequenceAlignmentDocument> result = documentValidator.validateAlignment(null, alignmentDocument, false);
                    alignment.set(result.getSequence2());
                } catch (DocumentImportException e) {
                    failure.compareAndSet(null, e);
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelable.cancel();
                    }
                }
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Unwraps annotated documents so that both overloads go through the same
                // single-alignment check.
                return addDocument(document.getDocumentOrCrash());
            }
        }, cancelable);
        if(cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(failure.get() != null) {
            throw failure.get();
        }
        return alignment.get();
    }

    public List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener _progressListener) throws IOException, DocumentImportException {
        // Single-file form with no preset option values and no blank annotation import.
        return importDocuments(Collections.singletonList(file), importer, null, actionWhenInvalid, _progressListener, false);
    }
    /**
     * Imports the given list of files using the given importer with the given options.
     * @param files files to import
     * @param importer importer to use
     * @param optionValues existing options to set on the importer before import occurs (can be null)
     * @param actionWhenInvalid the action to take when invalid characters are found in sequences
     * @param _progressListener receives progress of getting the options and of the import
     * @param importBlankForAnnotationImporters when true, if the importer is an {@link AnnotationImporter} then importer will import annotations without
     * target documents resulting in unattached annotations
     *
     * @return the list of imported documents
     *
     * @throws IOException if reading the file failed or the import was cancelled.
     * @throws DocumentImportException if there were invalid characters
    */
    public static List<AnnotatedPluginDocument> importDocuments(final List<File> files, final DocumentFileImporter importer, Element optionValues, ImportUtilities.ActionWhenInvalid actionWhenInvalid, final ProgressListener _progressListener, boolean importBlankForAnnotationImporters) throws IOException, DocumentImportException {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        final DocumentValidator validator = new DocumentValidator(new DocumentValidator.InvalidBasesAction(true, actionWhenInvalid));

        // Splits progress 10% / 90%: the first beginSubtask covers getOptions, and the second
        // covers the import itself.
        CompositeProgressListener compoundProgressListener = new CompositeProgressListener(_progressListener, 0.1, 0.9);
        compoundProgressListener.beginSubtask();
        Options options = importer.getOptions(files, compoundProgressListener);
        // Stored values are applied only when both the XML and the importer's options exist; a
        // null Options object is passed on to the importer as it is.
        if (optionValues != null && options != null) {
            options.valuesFromXML(optionValues);
        }

        compoundProgressListener.beginSubtask();
        // Wraps the composite listener, so import progress goes to the second subtask while the
        // callback can still cancel.
        final CancelableProgressListener cancelableListener = new CancelableProgressListener(compoundProgressListener);

        final AtomicReference<DocumentImportException> error = new AtomicReference<DocumentImportException>();
        // Plain documents are wrapped as annotated documents and then validated. A validation
        // exception cancels the import with no message kept. DISCARD_RESULT is dropped silently.
        // An invalid result records only the first error but lets the import continue.
        final DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
                    public AnnotatedPluginDocument addDocument(PluginDocument document) {
                        return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
                    }

                    @Override
                    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                        DocumentValidator.ValidationResult2<?> result;
                        try {
                            result = validator.validateDocument(document);
                        } catch (DocumentImportException e1) {
                            cancelableListener.cancel();
                            return null;
                        }
                        // Compared by identity with the validator's discard sentinel.
                        if (result == DocumentValidator.ValidationResult2.DISCARD_RESULT) {
                            return null;
                        }
                        if(result.isValid()) {
                            documents.add(result.getDocument());
                        } else {
                            error.compareAndSet(null, new DocumentImportException(result.getErrorMessage()));
                        }
                        return null;
                    }
                };
        // Blank annotation import runs only when the flag is set and the importer is an
        // AnnotationImporter. Otherwise several files use the multi-file call, and exactly one
        // file uses files.get(0); an empty list therefore throws IndexOutOfBoundsException there.
        if(importBlankForAnnotationImporters && importer instanceof AnnotationImporter) {
            AnnotationImportSource source = new AnnotationImportSource(true) {
                protected void setSourceOptions(ProgressListener progressListener, SourceOptions options) throws DocumentImportException.Canceled {
                    // The second input file is set to null and the target document list passed
                    // below is empty, which gives the unattached annotations described above.
                    options.setInputFile(options.inputFile, (File)null);
                }
            };
            ((AnnotationImporter)importer).importDocumentsFromSource(options, callback, cancelableListener, files, Collections.<AnnotatedPluginDocument>emptyList(), source);
        }
        else if(files.size() > 1) {
            importer.importDocumentsFromMultipleFilesReturningUnimported(options, files, callback, cancelableListener);
        } else {
            importer.importDocuments(options, files.get(0), callback, cancelableListener);
        }
        // Checked before the error, so a run cancelled by validation ends in IOException even if
        // an invalid document was also recorded.
        if(cancelableListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        DocumentImportException documentImportException = error.get();
        if(documentImportException != null) {
            throw documentImportException;
        }
        return documents;
    }

    public List<AnnotatedPluginDocument> importFilesToDatabase(
            List<File> files,
            @SuppressWarnings("deprecation") WritableDatabaseService destination,
            ImportUtilities.CreateSequenceListAction createSequenceListAction,
            ImportUtilities.ImportDocumentType importDocumentType,
            ProgressListener progressListener
    ) throws DocumentImportException {
        return FileImporterManager.importFilesWithOptions(files, destination, createSequenceListAction, importDocumentType, progressListener);
    }

    public void importDocuments(
                 List<File> files,
                 final DocumentFileImporter.ImportCallback _callback,
                 ImportUtilities.ActionWhenInvalid actionWhenInvalid,
                 ImportUtilities.ImportDocumentType importDocumentType,
                 SequenceDocument.Alphabet alphabet,
                 ProgressListener _progressListener) throws IOException, DocumentImportException {
        // The list and each element are checked before anything is imported, so a null fails fast
        // with a descriptive NullPointerException.
        if(files == null) {
            throw new NullPointerException("File list to import is null");
        }
        for (File file : files) {
            if(file == null) {
                throw new NullPointerException("A File to import is null");
            }
        }
        // A new validator per call, using the caller's ActionWhenInvalid, unlike the shared static
        // one used for FASTA.
        final DocumentValidator validator = new DocumentValidator(new DocumentValidator.InvalidBasesAction(true, actionWhenInvalid));
        CancelableProgressListener cancelableListener = new CancelableProgressListener(_progressListener);
        FileImporterManager.importFilesToCallback(files, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                try {
                    DocumentValidator.ValidationResult2<?> result = validator.validateDocument(document);
                    // Discarded documents are not forwarded; the document from any other result
                    // goes to the caller's callback.
                    if(result != DocumentValidator.ValidationResult2.DISCARD_RESULT) {
                        _callback.addDocument(result.getDocument());
                    }
                } catch (DocumentImportException e) {
                    // A validation exception stops the whole import; the caller sees
                    // IOException("Cancelled"), not the DocumentImportException.
                    cancelableListener.cancel();
                }
                return null;
            }
        }, importDocumentType, alphabet, cancelableListener);
		if(cancelableListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
    }

    /**
     * Associates this implementation with the public API.
     */
    public static void setImplementation() {
        ImportUtilities.setImplementation(new ImportUtilitiesImplementation());
    }
    
    /**
     * Forwards progress, indeterminate state and messages to the wrapped listener and adds a local
     * cancel flag. It reports cancelled when either itself or the wrapped listener is cancelled.
     * The flag is never reset, so once cancel() is called the listener stays cancelled.
     */
    private static class CancelableProgressListener extends ProgressListener {
        private final ProgressListener internalListener;
        private boolean canceled = false;
        
        CancelableProgressListener(ProgressListener internal) {
            this.internalListener = internal;
        }
        
        protected void _setProgress(double fractionCompleted) {
            internalListener.setProgress(fractionCompleted);
        }

        protected void _setIndeterminateProgress() {
            internalListener.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            internalListener.setMessage(message);
        }

        public void cancel() {
            canceled = true;
        }
        
        @Override
        public boolean isCanceled() {
            // Importers poll this, so a cancel() from a callback stops them in the same way a
            // cancel from the caller's listener would.
            return internalListener.isCanceled() || canceled;
        }
    }
}
