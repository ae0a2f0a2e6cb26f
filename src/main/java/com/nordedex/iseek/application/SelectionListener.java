package com.nordedex.iseek.application;

/**
 * Told when the documents selected in the program change, after the operations have been enabled or disabled
 * for the new selection (see {@code OperationManager.addSelectionListener}).
 */
public interface SelectionListener {
    void selectionChanged();
}
