/*
 * When run, checks the document table behind a task's panel and stores in a shared flag whether
 * the given summary document is the single selected row; a selection of several rows is cleared
 * instead.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.concurrent.atomic.AtomicBoolean;

class SelectionCheckRunnable implements Runnable {
    final DownloadFullDocumentTask task;
    final AtomicBoolean summarySelected;
    final AnnotatedPluginDocument summary;

    SelectionCheckRunnable(DownloadFullDocumentTask task, AtomicBoolean summarySelected, AnnotatedPluginDocument summary) {
        this.task = task;
        this.summarySelected = summarySelected;
        this.summary = summary;
    }

    @Override
    public void run() {
        // If the service panel is not the selected one, neither the table nor the flag is touched.
        if (task.listener.panel.documentTablePanel.isServicePanelSelected()) {
            //with exactly one row selected, record whether it is the summary document;
            //with more than one selected, clear the selection
            if (task.listener.panel.documentTablePanel.getDocumentTable().getSelectedRowCount() == 1) {
                summarySelected.set(task.listener.panel.documentTablePanel.getDocumentTable().getSelectedDocuments().contains(summary));
            } else if (task.listener.panel.documentTablePanel.getDocumentTable().getSelectedRowCount() > 0) {
                task.listener.panel.documentTablePanel.getDocumentTable().clearSelection();
            }
        }
    }
}
