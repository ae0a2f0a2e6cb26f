package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A document holding one or more phylogenetic trees.
 */
public interface TreeDocument extends PluginDocument {
}
