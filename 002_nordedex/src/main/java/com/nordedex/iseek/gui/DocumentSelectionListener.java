package com.nordedex.iseek.gui;

import com.nordedex.core.documents.DocumentListSelection;

public interface DocumentSelectionListener {
    void onDocumentsSelected(DocumentListSelection selection);
}
