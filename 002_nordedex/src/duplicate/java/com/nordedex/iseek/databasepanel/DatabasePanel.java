/*
 * Contract for a panel over a database service: start a query (null allowed), cancel it, and
 * report browse and advanced-search support.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;

import javax.annotation.Nullable;

public interface DatabasePanel {

    void searchDatabase(@Nullable Query query);

    void cancelSearch();

    boolean isBrowsable();

    boolean isAdvancedSearchable();

    DatabaseService getService();
}
