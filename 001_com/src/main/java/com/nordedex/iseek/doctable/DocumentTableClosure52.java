package com.nordedex.iseek.doctable;

import com.nordedex.core.tasks.Task;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ApplicationActions;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class DocumentTableClosure52 extends Task
{
    final boolean delete;
    final AtomicReference documentsToRemove;
    final DocumentTable table;
    
    DocumentTableClosure52(DocumentTable documentTable, String title, String description, 
            Task.Mode mode, boolean flag, AtomicReference atomicreference)
    {
        super(title, description, mode);
        this.table = documentTable;
        this.delete = flag;
        this.documentsToRemove = atomicreference;
    }

    @Override
    protected Task.Result runTask()
    {
        GuiUtils.beginBusy();
        ThreadUtilities.invokeNowOrWait(new DocumentTableClosure53(this));
        if(this.delete)
        {
            if(this.table.partiallyWritableService != null)
                try
                {
                    this.table.partiallyWritableService.deleteDocuments(new ArrayList((Collection)this.documentsToRemove.get()));
                    this.table.getDocuments().removeAll((Collection)this.documentsToRemove.get());
                }
                catch(DatabaseServiceException e)
                {
                    Dialogs.showMessageDialog(e.getMessage(), "Could not delete documents", this.table, Dialogs.DialogIcon.WARNING);
                }
            else
                this.table.getDocuments().removeAll((Collection)this.documentsToRemove.get());
        } else
        {
            ApplicationActions.removeDocuments((List)this.documentsToRemove.get());
        }
        GuiUtils.endBusy();
        return DONE;
    }
}
