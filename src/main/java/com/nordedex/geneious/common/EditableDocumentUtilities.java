package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Makes editable copies of sequences and alignments whose own implementation can't be changed, e.g. to fix their
 * residues or add annotations. The originals are left as they are.
 */
public final class EditableDocumentUtilities {

    private EditableDocumentUtilities() {
    }

    /**
     * @return an editable copy of the sequence: residues, annotations, circularity and any qualities or traces
     */
    public static EditableSequenceDocument createEditableSequence(SequenceDocument sequence) {
        return SequenceUtilities.createSequenceCopyEditable(sequence);
    }

    /**
     * @return an editable copy of the alignment: its sequences, references, consensus annotations and contig reference
     */
    public static SequenceAlignmentDocument createEditableAlignment(SequenceAlignmentDocument alignment) {
        return new DefaultAlignmentDocument(alignment);
    }

    /**
     * @param document a stored sequence document
     * @return a new document (not stored yet) with the same name holding an editable copy of the sequence
     * @throws IllegalStateException if the sequence can't be loaded
     * @throws IllegalArgumentException if the document isn't a sequence
     */
    public static AnnotatedPluginDocument createEditableDocument(AnnotatedPluginDocument document) {
        PluginDocument pluginDocument = document.getDocumentOrCrash();
        if (!(pluginDocument instanceof SequenceDocument)) {
            throw new IllegalArgumentException(document.getName() + " is not a sequence");
        }
        return copyWithName(createEditableSequence((SequenceDocument) pluginDocument), document);
    }

    /**
     * @param document a stored alignment document
     * @return a new document (not stored yet) with the same name holding an editable copy of the alignment
     * @throws IllegalStateException if the alignment can't be loaded
     * @throws IllegalArgumentException if the document isn't an alignment
     */
    public static AnnotatedPluginDocument createEditableAlignmentDocument(AnnotatedPluginDocument document) {
        PluginDocument pluginDocument = document.getDocumentOrCrash();
        if (!(pluginDocument instanceof SequenceAlignmentDocument)) {
            throw new IllegalArgumentException(document.getName() + " is not an alignment");
        }
        return copyWithName(createEditableAlignment((SequenceAlignmentDocument) pluginDocument), document);
    }

    private static AnnotatedPluginDocument copyWithName(PluginDocument copy, AnnotatedPluginDocument original) {
        AnnotatedPluginDocument copyDocument = DocumentUtilities.createAnnotatedPluginDocument(copy);
        copyDocument.setName(original.getName());
        return copyDocument;
    }
}
