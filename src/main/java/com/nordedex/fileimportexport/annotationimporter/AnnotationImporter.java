package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Imports annotations (rather than sequences) from files, attaching them to existing documents or to the sequences
 * of a sequence file the {@link AnnotationImportSource} names.
 */
public abstract class AnnotationImporter extends DocumentFileImporter {

    /**
     * Imports the annotations in the files.
     *
     * @param options         the importer's options (from {@link #getOptions}), or null
     * @param targetDocuments documents to attach the annotations to
     * @param source          where further documents to attach them to come from
     * @throws DocumentImportException if there is nothing to attach the annotations to and the source doesn't
     *                                 allow unattached annotations
     */
    public final void importDocumentsFromSource(@Nullable Options options, ImportCallback callback, ProgressListener progressListener,
                                                List<File> files, List<AnnotatedPluginDocument> targetDocuments, AnnotationImportSource source)
            throws IOException, DocumentImportException {
        SourceOptions sourceOptions = new SourceOptions();
        source.setSourceOptions(progressListener, sourceOptions);
        File sequenceFile = sourceOptions.getInputFile();
        if (targetDocuments.isEmpty() && sequenceFile == null && !source.allowsUnattachedAnnotations()) {
            throw new DocumentImportException("There are no sequences to attach the annotations to");
        }
        importAnnotations(options, files, targetDocuments, sequenceFile, callback, progressListener);
    }

    /**
     * Imports the annotations in the files, attached to the target documents and the sequences of the sequence
     * file; with neither, the annotations are imported unattached.
     *
     * @param sequenceFile a file whose sequences the annotations are attached to, or null
     */
    protected abstract void importAnnotations(@Nullable Options options, List<File> files, List<AnnotatedPluginDocument> targetDocuments,
                                              @Nullable File sequenceFile, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException;
}
