/*
 * Final step in showing a document frame. If the panel's only viewer is a LoadDocumentsViewer, the
 * frame is disposed and never shown. Otherwise the frame gets its menu bar and a title built from
 * the panel's document names before it is made visible.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;

import java.util.List;

class ShowDocumentFrameLater implements Runnable {
    final ShowDocumentFrameWhenLoaded task;

    ShowDocumentFrameLater(ShowDocumentFrameWhenLoaded task) {
        this.task = task;
    }

    public void run() {
        List viewerWrappers = task.panel.getViewerWrappersWithSelectedFirst();
        if (viewerWrappers.size() == 1 && ((DocumentViewerWrapper) viewerWrappers.get(0)).getDocumentViewer() instanceof LoadDocumentsViewerFactory.LoadDocumentsViewer) {
            task.frame.dispose();
            return;
        }
        task.menuHelper.assignDocumentFrameMenuBar(task.frame);
        task.frame.setTitle(task.panel.getNameForDocuments());
        task.frame.setVisible(true);
    }
}
