/*
 * Runs one find pass for a find dialog: it resets the dialog's shared progress fields, calls the
 * dialog's findable to search, then hands the result to the Swing event thread. Finishing is
 * signalled through the shared done flag, and the dialog leaves its finding state only when
 * notifyWhenDone is set.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.utilities.CallSoon;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

class FindInDocumentTask implements Runnable {

    FindInDocumentTask(FindDialog findDialog, Findable.FindOptions FindOptions, ProgressListener progressListener, boolean b, boolean b2, String search, AtomicBoolean atomicBoolean, AtomicBoolean atomicBoolean1, Runnable runnable) {
        this.options = FindOptions;
        this.listener = progressListener;
        this.isFromStart = b;
        this.isForwards = b2;
        this.searchText = search;
        this.done = atomicBoolean;
        this.notifyWhenDone = atomicBoolean1;
        this.scheduled = runnable;
        this.dialog = findDialog;
    }

    final Findable.FindOptions options;
    final ProgressListener listener;
    final boolean isFromStart;
    final boolean isForwards;
    final String searchText;
    final AtomicBoolean done;
    final AtomicBoolean notifyWhenDone;
    final Runnable scheduled;
    final FindDialog dialog;

    public void run() {
        try {
            dialog.cancelSearch = false;
            dialog.isIndeterminate = true;
            dialog.currentProgressMessage = "";
            dialog.currentProgress = 0.0D;
            dialog.updateProgressSoon();
            // This call runs on the current thread, so the result is passed to findComplete
            // through invokeLater to touch the dialog on the event thread.
            boolean found = dialog.findable.find(options, listener);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.findComplete(isFromStart, isForwards, found, searchText);
                }
            });

        } finally {
            // Locking done makes setting the flag and checking notifyWhenDone one step for any
            // other code holding this lock.
            synchronized (done) {
                done.set(true);
                if (notifyWhenDone.get()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dialog.setFindingNow(false);
                        }
                    });
                }
            }
            // Inside finally, so even a failed find ends at full progress and cancels the
            // scheduled callback.
            listener.setProgress(1.0);
            CallSoon.cancel(scheduled);
        }
    }
}
