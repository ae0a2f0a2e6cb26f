/*
 * Watches a shutdown and, while the shared finished flag stays false, repeatedly offers the user a
 * forced exit. Each round waits 10 seconds, or 20 when reallyExit is false. It then shows a
 * blocking warning dialog on the Swing thread and writes a talkback report to hang.log. If the
 * user picks the shutdown option and shutdown still has not finished, the data directory lock is
 * released and the JVM exits with status 10.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.talkback.geneious.TalkbackReporter;
import com.nordedex.geneious.common.talkback.shared.TalkbackReport;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataLocation;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

class ForceQuitPromptThread
        extends Thread {
    final boolean reallyExit;
    final AtomicBoolean finished;
    final DelayDialog dialog;
    final boolean showDelayDialog;

    ForceQuitPromptThread(ISeekFrame iSeekFrame, String threadName, boolean reallyExit, AtomicBoolean atomicBoolean, DelayDialog delayDialog, boolean showDelayDialog) {
        super(threadName);
        this.reallyExit = reallyExit;
        this.finished = atomicBoolean;
        this.dialog = delayDialog;
        this.showDelayDialog = showDelayDialog;
    }

    @Override
    public void run() {
        while (true) {
            long l = SystemUtilities.milliTime();
            // For example, reallyExit true gives n = 10000, so the prompt comes after about 10 s
            // and the message reads "more than 10 seconds".
            final int n = this.reallyExit ? 10000 : 20000;
            // The start time l is reset on each outer pass, so choosing Wait delays the next
            // prompt by another full period, polled in 500 ms steps.
            while (SystemUtilities.milliTime() - l < (long)n) {
                ThreadUtilities.sleep(500L);
            }
            // The loop ends only through this check or through System.exit inside the prompt.
            if (this.finished.get()) break;
            // shutdown is hanging: offer to force it
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    String reason = reallyExit ? ProductName.getName() + " has taken more than " + n / 1000 + " seconds to shutdown." : "Uh oh, " + ProductName.getName() + " is taking a long time to shutdown its services. Unfortunately the program cannot recover from this.";
                    String message = reason + "\n\nYou can either wait for longer (recommended) or force " + ProductName.getName() + " to shutdown (not recommended).";
                    // hang.log is rewritten with a fresh report at each prompt. If the write
                    // fails, the stack trace is printed and the message leaves out the file hint.
                    File file = DataLocation.getFile("hang.log");
                    TalkbackReport talkbackReport = TalkbackReporter.INSTANCE.getReporter().createReport(null);
                    try {
                        FileUtilities.writeTextToFile(file, talkbackReport.text);
                        message = message + "\n\nIf this continues to happen, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us the file " + file;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                    }
                    // This label is also the value compared against the dialog result below. For
                    // example, "Shutdown Now" applies when reallyExit is true.
                    String shutdownOption = "Shutdown " + (reallyExit ? "Now" : ProductName.getName());
                    Object object = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Wait (recommended)", shutdownOption}, "Cannot Shutdown Services", dialog, Dialogs.DialogIcon.WARNING), message);
                    // finished is checked again because shutdown may complete while the dialog is
                    // open; in that case choosing the shutdown button does nothing. Otherwise the
                    // lock is released before the exit with status 10.
                    if (!finished.get() && shutdownOption.equals(object)) {
                        DataDirectoryLock.releaseLock();
                        System.exit(10);
                    }
                }
            });
            // After the prompt closes, the delay dialog is shown again if shutdown is still
            // unfinished and the dialog is enabled.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    if (!finished.get() && showDelayDialog) {
                        dialog.setVisible(true);
                    }
                }
            });
        }
    }
}
