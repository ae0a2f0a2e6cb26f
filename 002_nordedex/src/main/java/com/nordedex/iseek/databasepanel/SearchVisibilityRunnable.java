/*
 * Shows or hides the panel's search panel; ToggleSearchPanelAction defers it to a later UI event
 * when opening the panel.
 */
package com.nordedex.iseek.databasepanel;

class SearchVisibilityRunnable implements Runnable {
    final boolean show;
    final ToggleSearchPanelAction action;

    SearchVisibilityRunnable(ToggleSearchPanelAction action, boolean show) {
        this.action = action;
        this.show = show;
    }

    @Override
    public void run() {
        action.panel.searchPanel.setVisible(show);
    }
}
