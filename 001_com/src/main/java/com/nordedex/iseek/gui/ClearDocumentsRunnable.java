package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

    // Clears the documents shown in the panel on the Swing thread.
    class ClearDocumentsRunnable implements Runnable {

        final ViewersPanel panel;


        ClearDocumentsRunnable(ViewersPanel panel)
        {
            this.panel = panel;

        }

        public void run() {

            // The refresh is handed to ViewersPanelRefreshLater, which receives this runnable
            // rather than the panel.
            ThreadUtilities.invokeNowOrLater(new ViewersPanelRefreshLater(this));
        }
    }
