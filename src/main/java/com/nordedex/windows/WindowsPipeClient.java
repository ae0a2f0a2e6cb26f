package com.nordedex.windows;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * The reading end of a Windows named pipe in message mode, made by {@link WindowsPipeServer} in the launcher.
 * Windows only: elsewhere it can't connect (the callers use a FIFO there).
 */
public class WindowsPipeClient {

    public static class CouldNotConnectToPipeException extends Exception {
        public CouldNotConnectToPipeException(String message) {
            super(message);
        }
    }

    public static class CouldNotSwitchModesException extends Exception {
        public CouldNotSwitchModesException(String message) {
            super(message);
        }
    }

    public static class ErrorReadingFromPipeException extends Exception {
        public ErrorReadingFromPipeException(String message) {
            super(message);
        }
    }

    /** Lets a read-only handle change the pipe's read mode. */
    private static final int FILE_WRITE_ATTRIBUTES = 0x0100;

    private final Kernel32Pipes kernel32;
    private final Pointer pipe;
    private final String name;

    /**
     * Connects to the pipe and switches it to reading whole messages.
     */
    public WindowsPipeClient(String name) throws CouldNotConnectToPipeException, CouldNotSwitchModesException {
        // Checked before Kernel32Pipes is loaded, so other platforms get this checked exception.
        if (!SystemUtilities.isWindows()) {
            throw new CouldNotConnectToPipeException("Named pipes are only available on Windows");
        }
        this.name = name;
        kernel32 = Kernel32Pipes.load();
        // The handle is read-only plus FILE_WRITE_ATTRIBUTES, which the mode switch below needs.
        // OPEN_EXISTING makes this fail if the launcher hasn't created the pipe yet.
        pipe = kernel32.CreateFileA(Kernel32Pipes.pipePath(name), Kernel32Pipes.GENERIC_READ | FILE_WRITE_ATTRIBUTES,
                0, null, Kernel32Pipes.OPEN_EXISTING, 0, null);
        // Both null and INVALID_HANDLE_VALUE count as failure. The error code is read straight
        // after the call.
        if (pipe == null || pipe.equals(Kernel32Pipes.INVALID_HANDLE_VALUE)) {
            throw new CouldNotConnectToPipeException("Could not connect to the pipe " + name + " (error " + Native.getLastError() + ")");
        }
        // In message read mode, ReadFile reports ERROR_MORE_DATA until the whole message has been
        // read.
        if (!kernel32.SetNamedPipeHandleState(pipe, new IntByReference(Kernel32Pipes.PIPE_READMODE_MESSAGE), null, null)) {
            throw new CouldNotSwitchModesException("Could not read whole messages from the pipe " + name + " (error " + Native.getLastError() + ")");
        }
    }

    /**
     * Waits for the next message.
     */
    public String readMessage() throws ErrorReadingFromPipeException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // BUFFER_SIZE only limits a single read; longer messages arrive over several reads.
        byte[] buffer = new byte[Kernel32Pipes.BUFFER_SIZE];
        IntByReference read = new IntByReference();
        while (true) {
            boolean complete = kernel32.ReadFile(pipe, buffer, buffer.length, read, null);
            // The last error is meaningful only when ReadFile failed.
            int error = complete ? 0 : Native.getLastError();
            if (!complete && error != Kernel32Pipes.ERROR_MORE_DATA) {
                throw new ErrorReadingFromPipeException("Could not read from the pipe " + name + " (error " + error + ")");
            }
            // The bytes read are kept even on ERROR_MORE_DATA, and the loop reads on until the
            // message is complete.
            message.write(buffer, 0, read.getValue());
            if (complete) {
                // The bytes are decoded only once all have been read, so a UTF-8 character split
                // between reads stays intact. An empty message gives "".
                return new String(message.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}
