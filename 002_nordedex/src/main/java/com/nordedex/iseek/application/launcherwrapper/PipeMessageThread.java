/*
 * Connects as a client to a named pipe at construction. It then keeps reading messages and passes
 * each to handleMessage until the system reports that it is shutting down.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.windows.WindowsPipeClient;

public class PipeMessageThread extends MessageThread {
    private final WindowsPipeClient pipeClient;

    public PipeMessageThread(String name) throws WindowsPipeClient.CouldNotConnectToPipeException, WindowsPipeClient.CouldNotSwitchModesException {
        System.out.println("Initializing pipe client");
        pipeClient = new WindowsPipeClient(name);
        System.out.println("Success");
    }


    @Override
    protected void processMessages() {
        // Boolean.TRUE.equals treats a null result as not shutting down, so the loop continues in
        // that case.
        while(!Boolean.TRUE.equals(SystemUtilities.isSystemShuttingDown())) {
            try {
                String message = pipeClient.readMessage();
                Logs.fine("Message received!: " + message);
                handleMessage(message);
            } catch (WindowsPipeClient.ErrorReadingFromPipeException e) {
                e.printStackTrace();                
                // After a read error the loop pauses 200 ms and then retries. Errors never end the
                // loop.
                ThreadUtilities.sleep(200);
            }
        }
    }


}
