package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.List;

/**
 * An aligner that comes with the program. The program turns every aligner into document operations (one per alphabet
 * it supports); one of its own aligners may then change, drop or add to those operations.
 */
public abstract class NordedexAlignmentOperation extends AlignmentOperation {

    /**
     * @param operations the document operations the program made for this aligner
     * @return the document operations to offer for this aligner instead
     */
    public abstract List<? extends DocumentOperation> customizeOperations(List<? extends DocumentOperation> operations);
}
