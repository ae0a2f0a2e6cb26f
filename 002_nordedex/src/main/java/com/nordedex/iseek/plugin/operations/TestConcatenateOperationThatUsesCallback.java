/*
 * Concatenate test variant that delivers its results through an OperationCallback instead of
 * returning them, and can first register its options for actively linked descendants.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class TestConcatenateOperationThatUsesCallback extends TestConcatenateOperation {
    public TestConcatenateOperationThatUsesCallback(String uniqueId) {
        super(uniqueId);
    }

    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options, SequenceSelection selection_UNSUPPORTED, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        boolean createLinks = ((TestOptions)_options).createActiveLinks.getValue();
        if(createLinks) {
            // Registration happens before any output is added. The options are serialized under
            // the element name "x", with the inputs as parents and no additional parent documents,
            // which are the same three pieces that getOptions(Element, List, List) takes back.
            callback.setOptionsForActivelyLinkedDescendants(_options.valuesToXML("x"), Arrays.asList(annotatedDocuments), Collections.<AnnotatedPluginDocument>emptyList());
        }
        List<AnnotatedPluginDocument> result = concatenate(annotatedDocuments, _options);
        for (AnnotatedPluginDocument output : result) {
            // Each output is added with dontSelectDocumentWhenComplete set to true and an empty
            // progress listener.
            callback.addDocument(output, true, ProgressListener.EMPTY);
        }
    }
}
