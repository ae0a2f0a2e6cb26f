/*
 * Reloads the browse view. The panel's document list is emptied first, and the browse query runs
 * only if the listener's service is still the one selected in the main frame; if another service
 * is selected, the list is left empty.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;

class RefreshBrowseRunnable implements Runnable {
    final DatabaseServiceChangeListener listener;

    RefreshBrowseRunnable(DatabaseServiceChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        //Browse!
        listener.panel.internalSetDocumentList(new MemoryDocumentList(), true);
        if (listener.helper.getSelectedService() != null && listener.helper.getSelectedService().getService() == listener.service)
            listener.panel.searchDatabase(((SearchQuery.Factory) null).createBrowseQuery());
    }
}
