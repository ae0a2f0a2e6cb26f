package com.nordedex.core.services;

import com.nordedex.core.documents.SearchQuery;

/**
 * A panel whose documents the main window's filter field can narrow down.
 */
public interface FilterTarget {

    /**
     * Shows only the documents matching the query.
     */
    void filterBy(SearchQuery query);

    /**
     * Shows all documents again.
     */
    void clearFilter();
}
