package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Finds, in the background, the documents of one folder (without its subfolders) that the chooser can offer, then
 * shows them unless the user has chosen another folder meanwhile.
 */
class FolderDocumentsSearchThread extends Thread {

    final DocumentChooser chooser;

    final WritableDatabaseService service;

    FolderDocumentsSearchThread(DocumentChooser chooser, WritableDatabaseService service) {
        // Naming the thread after the service shows which folder a search belongs to.
        super("Find documents in " + service.getName());
        this.chooser = chooser;
        this.service = service;
    }

    @Override
    public void run() {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        String text;
        try {
            // A browse query gives the folder's own documents. Only those of the chooser's type
            // that pass its filter are kept.
            for (AnnotatedPluginDocument document : service.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
                if (chooser.matchesTypeAndFilter(document)) {
                    documents.add(document);
                }
            }
            // Singular only for exactly one: 0 and 2 both read "documents".
            text = StringUtilities.commaFormat(documents.size()) + (documents.size() == 1 ? " document" : " documents") + " in this folder.";
        } catch (DatabaseServiceException e) {
            Logs.warning("Could not search " + service.getName() + ": " + e.getMessage());
            // The error text replaces the count, and the results are still handed over, so the
            // display is updated either way.
            text = "Could not search this folder: " + e.getMessage();
        }
        // Passing this thread lets the updater tell a search for an older folder from the current
        // one.
        ThreadUtilities.invokeNowOrLater(new SearchResultsUpdater(this, text, documents));
    }
}
