package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;

import javax.annotation.Nullable;

/**
 * The interface for the panel that shows database services.  This interface is used by sub components of the
 * DatabasePanel to indicate actions to perform.  For example, the search panel will call the searchDatabase(Query)
 * method when it wants the panel to perform a search.
 *
 */
public interface DatabasePanel {

    /**
     * Called in order to perform a search on the database service
     * @param query the query to search on, may be null
     */
    void searchDatabase(@Nullable Query query);

    /**
     * Called to cancel any currently running query
     */
    void cancelSearch();

    /**
     * @return Returns whether the DatabaseService should show as a Tree browsable service
     */
    boolean isBrowsable();

    /**
     * @return Returns whether the DatabaseService should show the advanced search area
     */
    boolean isAdvancedSearchable();

    /**
     * @return Returns the database service that this Database Panel has open
     */
    DatabaseService getService();
}
