/*
 * Holds the viewers panel, frame and menu manager. When run, it posts a ShowDocumentFrameLater to
 * the Swing event queue, which reads these fields back through its task reference to finish
 * showing or disposing of the frame.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.gui.SplittableViewersPanel;

import javax.swing.SwingUtilities;

class ShowDocumentFrameWhenLoaded implements Runnable {
    final SplittableViewersPanel panel;
    final ISeekDocumentFrame frame;
    final MainMenuManager menuHelper;

    ShowDocumentFrameWhenLoaded(SplittableViewersPanel panel, ISeekDocumentFrame frame, MainMenuManager menuHelper) {
        this.panel = panel;
        this.frame = frame;
        this.menuHelper = menuHelper;
    }

    public void run() {
        SwingUtilities.invokeLater(new ShowDocumentFrameLater(this));
    }
}
