package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * A sequence whose residues and annotations can be replaced.
 */
public interface EditableSequenceDocument extends SequenceDocument {
    /**
     * @param sequence    the new residues
     * @param annotations the new annotations, indexed on the new residues
     */
    void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations);
}
