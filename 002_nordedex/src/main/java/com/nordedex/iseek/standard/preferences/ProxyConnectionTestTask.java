/*
 * Checks network reachability through whatever proxy settings are active by connecting to a public
 * NCBI address off the event thread. The task only ever sets connected to false, on an
 * IOException, so the caller must start it as true. It then hands a ConnectionTestDialogDismisser
 * to ThreadUtilities whether the attempt succeeded or failed.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class ProxyConnectionTestTask implements Runnable {
        final AtomicBoolean connected;
        final AtomicReference dialogRef;

        ProxyConnectionTestTask(AtomicBoolean connected, AtomicReference dialogRef) {
            this.connected = connected;
            this.dialogRef = dialogRef;
        }

        public void run() {
            try {
                URL url = new URL("http://www.ncbi.nlm.nih.gov");
                // Blocking network I/O must not run on the event dispatch thread; this is checked
                // only when assertions are enabled.
                assert !EventQueue.isDispatchThread();
                URLConnection connection = url.openConnection();
                // openConnection alone does not connect; asking for the content length forces the
                // request, so connection failures surface as IOException.
                connection.getContentLength();
            }
            catch(IOException ex) {
                Logs.info("test failed: " + ex.getMessage());
                connected.set(false);
            }
            ThreadUtilities.invokeNowOrLater(new ConnectionTestDialogDismisser(this));
        }
    }
