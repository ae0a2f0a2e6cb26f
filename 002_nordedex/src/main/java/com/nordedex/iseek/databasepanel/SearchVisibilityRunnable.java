package com.nordedex.iseek.databasepanel;

class SearchVisibilityRunnable implements Runnable {
    final boolean show;
    final DatabaseServicePanelClosure12 action;

    SearchVisibilityRunnable(DatabaseServicePanelClosure12 action, boolean show) {
        this.action = action;
        this.show = show;
    }

    @Override
    public void run() {
        action.panel.searchPanel.setVisible(show);
    }
}
