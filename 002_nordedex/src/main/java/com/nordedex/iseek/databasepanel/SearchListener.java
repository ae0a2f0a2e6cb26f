/*
 * Callbacks for the start and end of a database search.
 */
package com.nordedex.iseek.databasepanel;

public interface SearchListener {
    void onSearchFinished();
    void onSearchStarted();
}
