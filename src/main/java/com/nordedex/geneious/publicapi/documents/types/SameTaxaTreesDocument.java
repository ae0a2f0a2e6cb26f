package com.nordedex.geneious.publicapi.documents.types;

import jebl.evolution.trees.Tree;

import java.util.List;

/**
 * A document holding several trees of the same taxa (e.g. bootstrap replicates).
 */
public interface SameTaxaTreesDocument extends TreeDocument {
    /**
     * @return the trees, in order
     */
    List<Tree> getTrees();
}
