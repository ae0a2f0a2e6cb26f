package com.nordedex.geneious.publicapi.documents;

/**
 * The short form of a document found by a search of a remote database: enough to show in the results. The full
 * document is downloaded with
 * {@link com.nordedex.geneious.publicapi.databaseservice.DatabaseService#retrieve(AnnotatedPluginDocument[], com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback, URN[])}.
 */
public interface SummaryDocument extends PluginDocument {
}
