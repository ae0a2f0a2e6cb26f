package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;

import javax.swing.JComponent;

/**
 * Handles an {@link ExtendedSearchOption} together with a component.
 */
@FunctionalInterface
public interface OptionHandler {
    void accept(ExtendedSearchOption option, JComponent searchResultsPanel);
}
