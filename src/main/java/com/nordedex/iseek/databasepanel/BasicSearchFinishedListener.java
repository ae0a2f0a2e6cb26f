package com.nordedex.iseek.databasepanel;

import com.nordedex.utilities.Utils;

/**
 * Follows the searches started from a basic search panel.
 */
class BasicSearchFinishedListener implements SearchListener {
    final BasicSearchPanel panel;

    BasicSearchFinishedListener(BasicSearchPanel panel) {
        this.panel = panel;
    }

    /**
     * Turns the Stop button back into a Search button.
     */
    @Override
    public void onSearchFinished() {
        // The action is changed on the Swing thread, whichever thread reports the end of the
        // search.
        Utils.runInSwingThread(new Runnable() {
            public void run() {
                panel.searchOrCancelAction.setCancel(false);
            }
        });
    }

    /**
     * Nothing to do: clicking Search already turned the button into a Stop button.
     */
    @Override
    public void onSearchStarted() {
    }
}
