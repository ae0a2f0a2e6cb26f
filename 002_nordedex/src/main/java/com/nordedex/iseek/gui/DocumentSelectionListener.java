package com.nordedex.iseek.gui;

import com.nordedex.core.documents.DocumentSelection;

public interface DocumentSelectionListener {
    void onDocumentsSelected(DocumentSelection selection);
}
