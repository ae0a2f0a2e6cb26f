/*
 * Callback that handles an extended search option together with the Swing component containing it.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;

import javax.swing.JComponent;

@FunctionalInterface
public interface ExtendedSearchOptionHandler {
    void accept(
            ExtendedSearchOption extendedSearchOption,
            JComponent containingComponent
    );
}
