/*
 * Serves as the ImportUtilities implementation: it runs a file importer and sends each document it
 * produces through a DocumentValidator inside an ImportCallback. Each import method wraps the
 * caller's progress listener in a CancelableProgressListener so that the callback can stop the
 * import when validation throws. The list-returning methods keep the first validation failure in
 * an AtomicReference. After the importer returns, they check cancellation first, as an
 * IOException, and only then the stored failure. Documents are collected into a list or alignment
 * reference shared with the callback, or forwarded to the caller's own callback.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.SourceOptions;
import com.nordedex.fileimportexport.annotationimporter.SourceOptionsSetter;
import com.nordedex.fileimportexport.fasta.FastaImporter;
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

public class ImportUtilitiesImplementation implements ImportUtilities.Implementation {
    /**
     * A single shared validator that replaces invalid bases, used by both FASTA methods; the
     * general import methods each build a validator from the caller's ActionWhenInvalid.
     */
    private static DocumentValidator documentValidator = new DocumentValidator(new DocumentValidator.ValidationSettings(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));

    public List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener _progressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabet, ImportUtilities.ImportDocumentType.Sequences);
        final List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        // The wrapper lets the callback mark the import canceled even when the caller's own
        // listener has not been canceled.
        final CancelableProgressListener cancelable = new CancelableProgressListener(_progressListener);
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument _document) {
                try {
                    // The validated result may be a different document from the one read, so the
                    // result's document is what is kept.
                    DocumentValidator.ValidationResult result = documentValidator.validate(null, (SequenceDocument) _document, false);
                    documents.add((SequenceDocument) result.getDocument());
                }catch(DocumentImportException e) {
                    // compareAndSet keeps only the first failure; later documents are still
                    // validated unless the import has been canceled.
                    failure.compareAndSet(null, e);
                    // Only a Canceled failure stops the importer, through the wrapper's flag;
                    // other failures let the import run to the end.
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelable.cancel();
                    }
                }
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument pluginDocument) {
                // This path accepts only plain PluginDocuments; an annotated document throws.
                throw new UnsupportedOperationException();
            }
        }, cancelable);
        // Cancellation is checked before the stored failure, so a Canceled validation error
        // reaches the caller as IOException("Cancelled") rather than as the stored exception.
        if(cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(failure.get() != null) {
            throw failure.get();
        }
        return documents;
    }

    public SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener _progressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabet, ImportUtilities.ImportDocumentType.Alignment);
        final AtomicReference<SequenceAlignmentDocument> alignment = new AtomicReference<SequenceAlignmentDocument>(null);
        final CancelableProgressListener cancelable = new CancelableProgressListener(_progressListener);
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument _document) {
                // Only one alignment is expected per file; a second document throws from inside
                // the callback.
                if(alignment.get() != null) {
                    throw new IllegalStateException("Already have an alignment");
                }
                SequenceAlignmentDocument document = (SequenceAlignmentDocument) _document;
                try {
                    DocumentValidator.ValidationResult result = documentValidator.validate(null, document, false);
                    alignment.set((SequenceAlignmentDocument) result.getDocument());
                }catch(DocumentImportException e) {
                    failure.compareAndSet(null, e);
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelable.cancel();
                    }
                }
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument pluginDocument) {
                // Unwraps the annotated document and reuses the plain-document path, so both kinds
                // of document are validated in the same way.
                return addDocument(pluginDocument.getDocumentOrCrash());
            }
        }, cancelable);
        if(cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(failure.get() != null) {
            throw failure.get();
        }
        // Null when the importer delivered no document.
        return alignment.get();
    }

    public List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener _progressListener) throws IOException, DocumentImportException {
        // Imports one file with the importer's default options and without the blank-source
        // annotation path.
        return importDocuments(Collections.singletonList(file), importer, null, actionWhenInvalid, _progressListener, false);
    }

    public static List<AnnotatedPluginDocument> importDocuments(List<File> files, DocumentFileImporter importer, Element optionValues, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener _progressListener, boolean importBlankForAnnotationImporters) throws IOException, DocumentImportException {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        final DocumentValidator validator = new DocumentValidator(new DocumentValidator.ValidationSettings(true, actionWhenInvalid));
        // Progress is split into two subtasks weighted 0.1 and 0.9: fetching options, then
        // importing.
        CompositeProgressListener listener = new CompositeProgressListener(_progressListener, 0.1, 0.9);
        listener.beginSubtask();
        Options options = importer.getOptions(files, listener);
        // Saved XML values replace the option defaults only when both the values and the options
        // are present.
        if(optionValues != null && options != null) {
            options.valuesFromXML(optionValues);
        }
        listener.beginSubtask();
        final CancelableProgressListener cancelable = new CancelableProgressListener(listener);
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument _document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(_document));
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument pluginDocument) {
                DocumentValidator.ValidationResult result;
                try {
                    // Any validation exception cancels the whole import, and its message is
                    // dropped; the caller then gets IOException("Cancelled").
                    result = validator.validateAnnotatedDocument(pluginDocument);
                }catch(DocumentImportException e) {
                    cancelable.cancel();
                    return null;
                }
                // SKIP results are dropped without recording an error.
                if(result == DocumentValidator.ValidationResult.SKIP) {
                    return null;
                }
                if(result.isValid()) {
                    documents.add(result.getAnnotatedDocument());
                }else {
                    // An invalid document is left out and its message is recorded if it is the
                    // first failure, but the import carries on.
                    failure.compareAndSet(null, new DocumentImportException(result.getErrorMessage()));
                }
                return null;
            }
        };
        // The source-less annotation path is used only when the flag is set and the importer is an
        // AnnotationImporter; every other case takes the normal import.
        if(!importBlankForAnnotationImporters || !(importer instanceof AnnotationImporter)) {
            // Several files go through the multi-file entry point; a single file goes through the
            // per-file call.
            if(files.size()>1) {
                importer.importDocumentsFromMultipleFilesReturningUnimported(options, files, callback, cancelable);
            } else {
                importer.importDocuments(options, files.get(0), callback, cancelable);
            }
        } else {
            AnnotationImporter importer1 = (AnnotationImporter) importer;
            // The setter keeps each source's sourceFile and passes a null File as the second
            // argument; together with the empty document list below, the annotations are imported
            // with no source documents.
            SourceOptionsSetter sourceSetter = new SourceOptionsSetter(true) {
                @Override
                protected void setSourceOptions(ProgressListener progress, SourceOptions sourceDocumentOptions) throws DocumentImportException.Canceled {
                    sourceDocumentOptions.setSourceFile(sourceDocumentOptions.sourceFile, (File) null);
                }
            };
            importer1.importWithSources(options, callback, cancelable, files, Collections.<AnnotatedPluginDocument>emptyList(), sourceSetter);
        }
        // As in the FASTA methods, cancellation takes precedence over the stored failure.
        if(cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }
        DocumentImportException importException = failure.get();
        if(importException != null) {
            throw importException;
        }
        return documents;
    }

    /**
     * Streams validated documents to the caller's callback instead of collecting them, and leaves
     * the choice of importer for each file to FileImporterManager using the given type and
     * alphabet.
     */
    public void importDocuments(List<File> files, final DocumentFileImporter.ImportCallback _callback, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ImportUtilities.ImportDocumentType importDocumentType, SequenceDocument.Alphabet alphabet, ProgressListener _progressListener) throws IOException, DocumentImportException {
        // Nulls are rejected up front, so no file is imported when any entry in the list is null.
        if(files == null) {
            throw new NullPointerException("File list to import is null");
        }
        for(File file : files) {
            if(file == null) {
                throw new NullPointerException("A File to import is null");
            }
        }
        final DocumentValidator validator = new DocumentValidator(new DocumentValidator.ValidationSettings(true, actionWhenInvalid));
        final CancelableProgressListener cancelable = new CancelableProgressListener(_progressListener);
        FileImporterManager.importFileListWithCallback(files, new DocumentFileImporter.ImportCallback() {

            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument _document) {
                try {
                    DocumentValidator.ValidationResult result = validator.validateAnnotatedDocument(_document);
                    // Every non-SKIP result is forwarded; unlike the list-returning method,
                    // isValid is not checked here.
                    if(result != DocumentValidator.ValidationResult.SKIP) {
                        _callback.addDocument(result.getAnnotatedDocument());
                    }
                }catch(DocumentImportException e) {
                    // A validation exception only cancels the import; no failure is stored, so the
                    // caller sees only the IOException below.
                    cancelable.cancel();
                }
                return null;
            }
        }, importDocumentType, alphabet, cancelable);
        if(cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }
    }

    public static void setImplementation() {
        // Installs a new instance so that ImportUtilities routes its calls here.
        ImportUtilities.setImplementation(new ImportUtilitiesImplementation());    }

    /**
     * Passes progress values and messages straight to the wrapped listener and adds a local cancel
     * flag, so the import sees a cancel from either the caller's listener or a callback.
     */
    private static class CancelableProgressListener extends ProgressListener {
        private final ProgressListener delegate;
        /**
         * Set only by cancel() and never cleared, so one canceled import stays canceled.
         */
        private boolean canceled = false;

        CancelableProgressListener(ProgressListener internal) {
            delegate = internal;
        }

        protected void _setProgress(double fractionCompleted) {
            delegate.setProgress(fractionCompleted);
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled() || canceled;
        }
    }
}
