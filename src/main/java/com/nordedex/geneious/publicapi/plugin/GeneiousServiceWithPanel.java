package com.nordedex.geneious.publicapi.plugin;

import javax.swing.JPanel;

/**
 * A service that shows its own panel (instead of a document table) when selected in the service tree.
 */
public abstract class GeneiousServiceWithPanel extends GeneiousService {

    /**
     * @return the panel shown while the service is selected
     */
    public abstract JPanel getPanel();

    /**
     * @return how to print or export the panel, or null if it can't be printed
     */
    public ExtendedPrintable getExtendedPrintable() {
        return null;
    }
}
