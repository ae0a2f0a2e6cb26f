/*
 * Sends messages through a Windows named pipe server that is created under a fresh random name.
 * openChannel blocks until a client connects, and writeMessage forwards each message, printing
 * write errors instead of throwing them.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.windows.WindowsPipeServer;

import java.util.UUID;

/**
 * This supports windows
 */
public class PipeMessageSender extends MessageSender {
    private final WindowsPipeServer pipeServer;
    private final String pipeName;

    public PipeMessageSender() throws WindowsPipeServer.CouldNotCreatePipeException, WindowsPipeServer.CouldNotAcceptConnectionToPipeException {
        // The UUID suffix makes the name unique to each instance. getPipeName exposes it so the
        // name can be given to the reading side.
        pipeName = "geneious-" + UUID.randomUUID();
        pipeServer = new WindowsPipeServer(pipeName);
    }

    @Override
    protected boolean openChannel() {
        try {
            pipeServer.awaitConnection();
        } catch (WindowsPipeServer.CouldNotAcceptConnectionToPipeException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void writeMessage(String message) {
        try {
            pipeServer.writeMessage(message);
        } catch (WindowsPipeServer.MessageWritingException e) {
            e.printStackTrace();
        }
    }

    public String getPipeName() {
        return pipeName;
    }
}
