/*
 * Applies a data-location check result to the label held by the originating
 * DataLocationWarningThread. A non-null text shows an HTML warning; null hides the label. It
 * repacks the enclosing window only when the label's visibility actually changed.
 */
package com.nordedex.iseek.application;

import java.awt.Window;

class DataLocationWarningUpdater implements Runnable {
    final String text;
    final String networkDriveString;
    final DataLocationWarningThread thread;

    DataLocationWarningUpdater(DataLocationWarningThread thread, String text, String networkDriveString) {
        this.thread = thread;
        this.text = text;
        this.networkDriveString = networkDriveString;
    }

    @Override
    public void run() {
        boolean needsPacking;
        if(text != null) {
            // The sentence relies on networkDriveString being set whenever text is set, which the
            // thread guarantees by assigning both together.
            String warning = "<html>Data location appears to be " + text + ".<br>This " + networkDriveString + "</html>";
            thread.label.setText(warning);
            // Packing is needed only when a hidden label becomes visible, or, in the else branch,
            // when a visible one is hidden.
            needsPacking = !thread.label.isVisible();
            thread.label.setVisible(true);
        } else {
            needsPacking = thread.label.isVisible();
            thread.label.setVisible(false);
        }
        // The instanceof test also rejects a null ancestor, so a label not yet placed in a window
        // is updated without packing.
        if (needsPacking && thread.label.getTopLevelAncestor() instanceof Window) {
            ((Window)thread.label.getTopLevelAncestor()).pack();
        }
    }
}
