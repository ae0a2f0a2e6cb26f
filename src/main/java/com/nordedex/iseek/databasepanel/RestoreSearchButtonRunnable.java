package com.nordedex.iseek.databasepanel;

/**
 * Run on the Swing thread when a search from the advanced search panel has finished: turns the Stop button back
 * into a Search button.
 */
class RestoreSearchButtonRunnable implements Runnable {
    final AdvancedSearchPanel panel;

    RestoreSearchButtonRunnable(AdvancedSearchPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        // With cancel cleared, the action starts a search again instead of stopping one.
        panel.searchOrCancelAction.setCancel(false);
    }
}
