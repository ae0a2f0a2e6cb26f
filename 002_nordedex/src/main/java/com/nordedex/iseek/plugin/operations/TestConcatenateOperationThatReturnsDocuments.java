/*
 * Concatenate test variant that returns its two output documents directly from the three-argument
 * performOperation and ignores progress; failures from concatenate reach the caller. Its
 * constructor is package-private.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import jebl.util.ProgressListener;

public class TestConcatenateOperationThatReturnsDocuments extends TestConcatenateOperation {
    TestConcatenateOperationThatReturnsDocuments(String uniqueId) {
        super(uniqueId);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        return concatenate(annotatedDocuments, _options);
    }
}
