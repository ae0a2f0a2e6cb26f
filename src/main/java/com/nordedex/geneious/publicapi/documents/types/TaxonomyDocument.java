package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A taxonomy entry: the classification of an organism.
 */
public interface TaxonomyDocument extends PluginDocument {
}
