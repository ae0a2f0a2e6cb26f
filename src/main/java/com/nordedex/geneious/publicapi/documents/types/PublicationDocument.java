package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A publication (e.g. a journal article) and its citation.
 */
public interface PublicationDocument extends PluginDocument {
}
