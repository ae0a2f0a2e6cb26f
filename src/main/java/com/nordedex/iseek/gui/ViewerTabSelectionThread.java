package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

/**
 * Selects a viewer tab by name once the panel shows it: the viewers of a panel are created in the background after
 * its documents are set, so the tab may not be there yet. Gives up after ten seconds.
 */
class ViewerTabSelectionThread extends Thread {
    private static final long RETRY_MILLISECONDS = 100;
    /**
     * 100 tries 100 ms apart give about ten seconds, plus the time each try takes, before giving
     * up.
     */
    private static final int MAXIMUM_TRIES = 100;

    final ViewersPanel viewersPanel;
    final String viewerName;

    ViewerTabSelectionThread(String threadName, ViewersPanel viewersPanel, String viewerName) {
        super(threadName);
        this.viewersPanel = viewersPanel;
        this.viewerName = viewerName;
    }

    @Override
    public void run() {
        // Set on the Swing thread and read here, so it needs a holder that is safe to share
        // between threads.
        final AtomicReference<JComponent> selected = new AtomicReference<JComponent>();
        // Stops at the first try that finds the tab. If none does, nothing is selected and no
        // error is shown.
        for (int i = 0; i < MAXIMUM_TRIES && selected.get() == null; i++) {
            // Waits for the Swing thread, so the result is known before deciding whether to sleep.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    selected.set(viewersPanel.setSelectedViewer(viewerName));
                }
            });
            if (selected.get() == null) {
                ThreadUtilities.sleep(RETRY_MILLISECONDS);
            }
        }
    }
}
