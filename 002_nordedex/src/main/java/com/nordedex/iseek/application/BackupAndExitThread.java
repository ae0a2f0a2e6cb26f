/*
 * Shuts the application down from a background thread, optionally after a full backup. The Swing
 * delay dialog is hidden first. When the current mode is not headless and a backup file is given,
 * the backup runs next. Then either the supplied completion callback runs, or the frame is
 * disposed and the JVM exits. The exit is tried on the Swing thread, and this thread exits the JVM
 * itself after a ten-second fallback.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;

import javax.swing.SwingUtilities;

class BackupAndExitThread
        extends Thread {
    /**
     * Hidden at the start of run, before the backup begins.
     */
    final DelayDialog closeDialog;
    final File backupFile;
    final Runnable runWhenComplete;
    final ISeekFrame frame;

    BackupAndExitThread(ISeekFrame iSeekFrame, String threadName, DelayDialog delayDialog, File file, Runnable runnable) {
        super(threadName);
        this.frame = iSeekFrame;
        this.closeDialog = delayDialog;
        this.backupFile = file;
        this.runWhenComplete = runnable;
    }

    @Override
    public void run() {
        try {
            if (!Geneious.isHeadless()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog.setVisible(false);
                    }
                });
                // The backup only happens outside headless mode, because this check sits inside
                // that branch; a null file skips the backup.
                if (this.backupFile != null) {
                    BackupAction.doFullBackup(true, this.backupFile);
                }
            }
        }
        catch (Throwable throwable) {
            // Any Throwable, Errors included, is reported here, so the finally block still reaches
            // the callback or exit path.
            ErrorUtilities.reportError("An error occurred while checking backup status", throwable, null, null, Dialogs.DialogIcon.INFORMATION, true);
        }
        finally {
            // A completion callback replaces the exit path entirely: nothing is disposed and
            // System.exit is not called.
            if (this.runWhenComplete != null) {
                this.runWhenComplete.run();
            } else {
                if (SystemUtilities.isWindows()) {
                    // removeShutdownHook throws IllegalStateException once the JVM is already
                    // shutting down, so that case is ignored.
                    Thread thread = ShutdownHookFinder.findToolkitShutdownHook();
                    if (thread != null) {
                        try {
                            Runtime.getRuntime().removeShutdownHook(thread);
                        }
                        catch (IllegalStateException illegalStateException) {
                            // shutdown is already in progress
                        }
                    }
                }
                Logs.fine("Almost ready to call System.exit");
                // The frame is disposed on the Swing thread before exit there.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Logs.fine("Dispose now ...");
                        frame.dispose();
                        Logs.fine("Shutting down from swing thread...");
                        System.exit(0);
                    }
                });
                // If the Swing thread has not exited the JVM within 10 seconds, for example
                // because it is blocked, the JVM exits from here without disposing the frame.
                ThreadUtilities.sleep(10000L);
                Logs.fine("Shutting down outside of swing thread...");
                System.exit(0);
            }
        }
    }
}
