/*
 * Runs a background job that takes the documents held in a shared reference out of a document
 * table, either deleting them outright or moving them to deleted items. It marks the GUI busy,
 * waits for table editing to be cancelled, then takes one removal path.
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

class DeleteDocumentsTask extends BackgroundTask
{
    /**
     * True deletes documents outright; false moves them to deleted items instead.
     */
    final boolean delete;
    final AtomicReference documentsToRemove;
    final DocumentTable table;
    
    DeleteDocumentsTask(DocumentTable documentTable, String title, String description, 
            BackgroundTask.Kind mode, boolean flag, AtomicReference atomicreference)
    {
        super(title, description, mode);
        this.table = documentTable;
        this.delete = flag;
        this.documentsToRemove = atomicreference;
    }

    @Override
    protected BackgroundTask.Result execute()
    {
        GuiUtils.beginBusy();
        // Waits for the cancel-editing runnable to finish before anything is removed.
        ThreadUtilities.invokeNowOrWait(new EditingCanceledRunnable(this));
        if(this.delete)
        {
            if(this.table.partiallyWritableService != null)
                try
                {
                    // The service deletes first; the table's list is trimmed only if this call
                    // returns, since an exception skips the next line.
                    this.table.partiallyWritableService.deleteDocuments(new ArrayList((Collection)this.documentsToRemove.get()));
                    this.table.getDocuments().removeAll((Collection)this.documentsToRemove.get());
                }
                catch(DatabaseServiceException e)
                {
                    // On failure the table's list is left unchanged and a warning is shown.
                    Dialogs.showMessageDialog(e.getMessage(), "Could not delete documents", this.table, Dialogs.DialogIcon.WARNING);
                }
            else
                this.table.getDocuments().removeAll((Collection)this.documentsToRemove.get());
        } else
        {
            DeletedItemsManager.moveDocumentsToDeletedItems((List)this.documentsToRemove.get());
        }
        // Pairs with beginBusy above; the task reports COMPLETED even after a failed deletion.
        GuiUtils.endBusy();
        return COMPLETED;
    }
}
