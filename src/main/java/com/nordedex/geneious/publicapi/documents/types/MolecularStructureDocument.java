package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A three-dimensional molecular structure.
 */
public interface MolecularStructureDocument extends PluginDocument {
}
