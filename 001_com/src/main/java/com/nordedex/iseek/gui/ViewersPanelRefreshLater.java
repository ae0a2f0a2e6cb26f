package com.nordedex.iseek.gui;

    class ViewersPanelRefreshLater implements Runnable {

        final ViewersPanelClosure12 refresh;

        ViewersPanelRefreshLater(ViewersPanelClosure12 refresh)
        {
            this.refresh = refresh;
        }

        public void run() {

            refresh.panel.handleSetDocuments(null);
        }
    }
