/*
 * Fetches the folder-view document from the panel's service on its own thread, then hands it to
 * SetFolderViewRunnable to show in the document table. If the query fails, an error dialog
 * appears, and the shared AtomicBoolean stops any other loader using the same flag from showing a
 * second one.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicBoolean;

class FolderViewLoaderThread extends Thread {
    final DatabaseServicePanel panel;
    final AtomicBoolean errorShown;

    FolderViewLoaderThread(DatabaseServicePanel panel, String name, AtomicBoolean errorShown) {
        super(name);
        this.panel = panel;
        this.errorShown = errorShown;
    }

    @Override
    public void run() {
        try {
            AnnotatedPluginDocument document = ((WritableDatabaseService)panel.databaseService).getFolderViewDocument();
            ThreadUtilities.invokeNowOrLater(new SetFolderViewRunnable(this, document));
        } catch (DatabaseServiceException e) {
            // getAndSet reads and sets the flag in one atomic step, so only the first failing
            // thread sees false and shows the dialog.
            if (!errorShown.getAndSet(true)) {
                Dialogs.showMessageDialog("Error querying service: " + e.getMessage(), "Error querying service", null, Dialogs.DialogIcon.ERROR);
            }
        }
    }
}
