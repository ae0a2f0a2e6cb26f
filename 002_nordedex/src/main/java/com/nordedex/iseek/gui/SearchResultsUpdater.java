/*
 * Applies finished folder search results for a FolderDocumentsSearchThread, but only while the
 * chooser's tree still has the searched service selected: it cancels the pending "Searching..."
 * label update, shows the given text in the subfolder label and puts the documents in the table.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.CallSoon;

import java.util.List;

class SearchResultsUpdater implements Runnable {

    final String text;

    final List documents;

    final FolderDocumentsSearchThread task;

    SearchResultsUpdater(FolderDocumentsSearchThread task, String text, List documents) {
        this.task = task;
        this.text = text;
        this.documents =  documents;
    }

    @Override
    public void run() {
        // ignores the results if the user has selected another folder since the search started.

        if(task.chooser.serviceTree.getSelectedService() == task.service) {
            CallSoon.cancel(task.chooser.searchingLabelUpdater);
            task.chooser.subfolderLabel.setText("Subfolders not included. " + text);
            task.chooser.showDocuments(documents);
        }
    }
}
