/*
 * Clears the panel of the ClearDocumentsRunnable it holds by passing null to the panel's
 * handleSetDocuments.
 */
package com.nordedex.iseek.gui;

    class ViewersPanelRefreshLater implements Runnable {

        final ClearDocumentsRunnable refresh;

        ViewersPanelRefreshLater(ClearDocumentsRunnable refresh)
        {
            this.refresh = refresh;
        }

        public void run() {

            refresh.panel.handleSetDocuments(null);
        }
    }
