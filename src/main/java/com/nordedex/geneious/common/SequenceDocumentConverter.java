package com.nordedex.geneious.common;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceGenerator;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.util.ProgressListener;

/**
 * Turns sequences and alignments of any implementation into the default ones ({@link com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument},
 * {@link DefaultAlignmentDocument}), which can be changed, e.g. to apply the results of an annotation generator.
 */
public final class SequenceDocumentConverter {

    private SequenceDocumentConverter() {
    }

    /**
     * @param document a sequence, or a document shown as an alignment or a sequence (whose sequence is the consensus
     *                 of the alignment)
     * @return a new document (not stored) with the same name holding the sequence as a default sequence
     * @throws DocumentOperationException if the document can't be loaded or isn't a sequence
     */
    public static AnnotatedPluginDocument toDefaultSequenceDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        PluginDocument pluginDocument = document.getDocument();
        SequenceDocument sequence;
        if (pluginDocument instanceof CombinedAlignmentAndSequenceDocument) {
            SequenceAlignmentDocument alignment = ((CombinedAlignmentAndSequenceDocument) pluginDocument).getAlignmentDocument();
            ConsensusOptions options = new ConsensusOptions(true, alignment.isFreeEndGapAlignment(), alignment.getContigReferenceSequenceIndex() >= 0);
            sequence = ConsensusSequenceGenerator.generate(alignment, options, ProgressListener.EMPTY);
        } else if (pluginDocument instanceof SequenceDocument) {
            sequence = (SequenceDocument) pluginDocument;
        } else {
            throw new DocumentOperationException(document.getName() + " is not a sequence");
        }
        return withName(SequenceUtilities.createSequenceCopyEditable(sequence), document);
    }

    /**
     * @param document an alignment, or a document shown as an alignment or a sequence
     * @return a new document (not stored) with the same name holding the alignment as a default alignment
     * @throws DocumentOperationException if the document can't be loaded or isn't an alignment
     */
    public static AnnotatedPluginDocument toDefaultAlignmentDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        PluginDocument pluginDocument = document.getDocument();
        SequenceAlignmentDocument alignment;
        if (pluginDocument instanceof CombinedAlignmentAndSequenceDocument) {
            alignment = ((CombinedAlignmentAndSequenceDocument) pluginDocument).getAlignmentDocument();
        } else if (pluginDocument instanceof SequenceAlignmentDocument) {
            alignment = (SequenceAlignmentDocument) pluginDocument;
        } else {
            throw new DocumentOperationException(document.getName() + " is not an alignment");
        }
        return withName(new DefaultAlignmentDocument(alignment), document);
    }

    private static AnnotatedPluginDocument withName(PluginDocument converted, AnnotatedPluginDocument original) {
        AnnotatedPluginDocument convertedDocument = DocumentUtilities.createAnnotatedPluginDocument(converted);
        convertedDocument.setName(original.getName());
        return convertedDocument;
    }
}
