/*
 * Connects the public GUI-utilities API to the application's clipboard access, loading animation
 * and look-and-feel query. setImplementation must run before the public API can delegate here.
 * Clipboard reads are timed and logged, and known clipboard failures are turned into a null
 * result.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.talkback.client.TalkbackReporter;
import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.AnimatedLoadingThrobber;
import com.nordedex.utilities.Utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import javax.swing.JLabel;

/**
 * @see GuiUtilities
 */
public class GuiUtilitiesImplementation implements GuiUtilities.Implementation {
    /**
     * Associates this implementation with the public API.
     */
    public static void setImplementation() {
        GuiUtilities.setImplementation(new GuiUtilitiesImplementation());
    }

    public Transferable getClipboardTransferable() {
        // Utils initialisation is requested before the system toolkit is touched.
        Utils.ensureInitialized();
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            long startTime = SystemUtilities.milliTime();
            // A null requestor is passed, so no object is registered as the one asking for the
            // contents.
            Transferable result = cb.getContents(null);
            long time = SystemUtilities.milliTime() - startTime;
            // Reads slower than 100 ms are logged at info level so they stand out; faster reads
            // are logged only at fine level.
            if (time > 100) {
                Logs.info("Took %,d milliseconds to get clipboard contents :-(", time);
            } else {
                Logs.fine("Took %,d milliseconds to get clipboard contents", time);
            }
            return result;
        } catch (IllegalStateException e) {
            //cannot get clipboard at this point in time - someone else has it.
            return null;
        } catch (NullPointerException e) {
            //reported, then treated as an empty clipboard
            TalkbackReporter.reportMaskedError("NullPointerException in Clipboard.getContents()");
            // Callers get null here, as in the other catch branches, so every handled failure
            // looks like an empty clipboard.
            return null;
        } catch(IllegalArgumentException e) {
            //reported, then treated as an empty clipboard
            TalkbackReporter.reportMaskedError("IllegalArgumentException in Clipboard.getContents()");
            return null;
        }
    }

    public JLabel getDefaultThrobber(int size) {
        // Each call builds a new throbber of the given size and returns its label component.
        return new AnimatedLoadingThrobber(size).createComponent();
    }

    public boolean isDarkThemedUI() {
        return LookAndFeelUtilities.isDarkTheme();
    }
}
