package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

    // Clears the documents shown in the panel on the Swing thread.
    class ViewersPanelClosure12 implements Runnable {

        final ViewersPanel panel;


        ViewersPanelClosure12(ViewersPanel panel)
        {
            this.panel = panel;

        }

        public void run() {

            ThreadUtilities.invokeNowOrLater(new ViewersPanelRefreshLater(this));
        }
    }
