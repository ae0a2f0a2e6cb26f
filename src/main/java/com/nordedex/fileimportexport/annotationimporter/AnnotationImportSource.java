package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import jebl.util.ProgressListener;

/**
 * Where the documents that an {@link AnnotationImporter} attaches annotations to come from. A source sets the
 * {@link SourceOptions}, for example by asking the user for a sequence file.
 */
public abstract class AnnotationImportSource {
    private final boolean allowUnattachedAnnotations;

    /**
     * @param allowUnattachedAnnotations true to import the annotations even when there are no documents to attach
     *                                   them to (they are imported on their own)
     */
    protected AnnotationImportSource(boolean allowUnattachedAnnotations) {
        this.allowUnattachedAnnotations = allowUnattachedAnnotations;
    }

    /**
     * Sets where the documents to attach the annotations to come from.
     *
     * @throws DocumentImportException.Canceled if the user cancelled
     */
    protected abstract void setSourceOptions(ProgressListener progressListener, SourceOptions options) throws DocumentImportException.Canceled;

    boolean allowsUnattachedAnnotations() {
        return allowUnattachedAnnotations;
    }
}
