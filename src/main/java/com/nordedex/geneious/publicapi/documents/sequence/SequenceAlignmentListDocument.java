package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A document holding several alignments.
 */
public interface SequenceAlignmentListDocument extends PluginDocument {
}
