/*
 * Deletes a set of documents from a document table as a background task, wrapped in a busy
 * indicator. A permanent delete goes through the table's writable service when there is one, then
 * drops the documents from the table's list. Otherwise the documents are moved to deleted items.
 * The documents are read from a shared reference only when the task runs.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class DeleteDocumentsTask extends BackgroundTask {
    final boolean permanent;
    /**
     * Read only inside execute, so its contents can be set after construction; the non-permanent
     * path needs it to hold a List.
     */
    final AtomicReference documentsToDelete;
    final DocumentTable table;

    DeleteDocumentsTask(DocumentTable table, String title, String message, BackgroundTask.Options options, boolean permanent, AtomicReference documentsToDelete) {
        super(title, message, options);
        this.table = table;
        this.permanent = permanent;
        this.documentsToDelete = documentsToDelete;
    }

    protected BackgroundTask.Result execute() {

        GuiUtils.beginBusy();
        ThreadUtilities.invokeNowOrWait(new EditingCanceledRunnable(this));
        if(this.permanent) {
            if(table.partiallyWritableService != null) {
                try {
                    table.partiallyWritableService.deleteDocuments(new ArrayList((Collection)this.documentsToDelete.get()));
                    // Runs only after the service call returns, so on a DatabaseServiceException
                    // the table keeps the documents and a warning shows instead.
                    table.getDocuments().removeAll((Collection)this.documentsToDelete.get());
                } catch (DatabaseServiceException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Could not delete documents", table, Dialogs.DialogIcon.WARNING);
                }
            } else {
                // With no writable service, the documents leave only the table's list.
                table.getDocuments().removeAll((Collection)this.documentsToDelete.get());
            }
        } else {
            DeletedItemsManager.moveDocumentsToDeletedItems((List)this.documentsToDelete.get());
        }

        GuiUtils.endBusy();
        return COMPLETED;
    }

}
