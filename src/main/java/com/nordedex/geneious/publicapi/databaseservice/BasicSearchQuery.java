package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A query for documents containing some text in any of their fields.
 */
public interface BasicSearchQuery extends Query {
    /**
     * @return the text to find; empty to match every document
     */
    String getSearchText();
}
