package com.nordedex.geneious.publicapi.documents.types;

import jebl.evolution.trees.RootedTree;

/**
 * A document holding a single rooted tree.
 */
public interface RootedTreeDocument extends TreeDocument {
    RootedTree getTree();
}
