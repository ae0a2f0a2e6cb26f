package com.nordedex.windows;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.nio.charset.StandardCharsets;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * The writing end of a Windows named pipe in message mode: the launcher passes messages (files to open...) to
 * the program it started. Windows only: elsewhere the pipe can't be created (the callers use a FIFO there).
 */
public class WindowsPipeServer {

    public static class CouldNotCreatePipeException extends Exception {
        public CouldNotCreatePipeException(String message) {
            super(message);
        }
    }

    public static class CouldNotAcceptConnectionToPipeException extends Exception {
        public CouldNotAcceptConnectionToPipeException(String message) {
            super(message);
        }
    }

    public static class MessageWritingException extends Exception {
        public MessageWritingException(String message) {
            super(message);
        }
    }

    private final Kernel32Pipes kernel32;
    private final Pointer pipe;
    private final String name;

    /**
     * Creates the pipe; {@link #awaitConnection()} then waits for the reading end.
     */
    public WindowsPipeServer(String name) throws CouldNotCreatePipeException, CouldNotAcceptConnectionToPipeException {
        if (!SystemUtilities.isWindows()) {
            throw new CouldNotCreatePipeException("Named pipes are only available on Windows");
        }
        this.name = name;
        kernel32 = Kernel32Pipes.load();
        pipe = kernel32.CreateNamedPipeA(Kernel32Pipes.pipePath(name), Kernel32Pipes.PIPE_ACCESS_OUTBOUND,
                Kernel32Pipes.PIPE_TYPE_MESSAGE | Kernel32Pipes.PIPE_READMODE_MESSAGE | Kernel32Pipes.PIPE_WAIT,
                1, Kernel32Pipes.BUFFER_SIZE, Kernel32Pipes.BUFFER_SIZE, 0, null);
        if (pipe == null || pipe.equals(Kernel32Pipes.INVALID_HANDLE_VALUE)) {
            throw new CouldNotCreatePipeException("Could not create the pipe " + name + " (error " + Native.getLastError() + ")");
        }
    }

    /**
     * Waits until a client connects to the pipe.
     */
    public void awaitConnection() throws CouldNotAcceptConnectionToPipeException {
        if (!kernel32.ConnectNamedPipe(pipe, null)) {
            int error = Native.getLastError();
            if (error != Kernel32Pipes.ERROR_PIPE_CONNECTED) {
                throw new CouldNotAcceptConnectionToPipeException("No connection to the pipe " + name + " (error " + error + ")");
            }
        }
    }

    /**
     * Sends one message (UTF-8) to the connected client.
     */
    public void writeMessage(String message) throws MessageWritingException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        IntByReference written = new IntByReference();
        if (!kernel32.WriteFile(pipe, bytes, bytes.length, written, null) || written.getValue() != bytes.length) {
            throw new MessageWritingException("Could not write to the pipe " + name + " (error " + Native.getLastError() + ")");
        }
        kernel32.FlushFileBuffers(pipe);
    }
}
