package com.nordedex.windows;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * The Windows kernel32 calls used for named pipes, through JNA. Windows only: it is loaded on first use, which
 * {@link WindowsPipeServer} and {@link WindowsPipeClient} make only on Windows.
 */
interface Kernel32Pipes extends Library {

    int PIPE_ACCESS_OUTBOUND = 0x00000002;
    int PIPE_TYPE_MESSAGE = 0x00000004;
    int PIPE_READMODE_MESSAGE = 0x00000002;
    int PIPE_WAIT = 0x00000000;
    int GENERIC_READ = 0x80000000;
    int GENERIC_WRITE = 0x40000000;
    int OPEN_EXISTING = 3;
    int ERROR_MORE_DATA = 234;
    int ERROR_PIPE_CONNECTED = 535;
    int BUFFER_SIZE = 64 * 1024;

    Pointer INVALID_HANDLE_VALUE = Pointer.createConstant(Pointer.SIZE == 8 ? -1L : 0xFFFFFFFFL);

    Pointer CreateNamedPipeA(String name, int openMode, int pipeMode, int maxInstances, int outBufferSize,
                             int inBufferSize, int defaultTimeout, Pointer securityAttributes);

    boolean ConnectNamedPipe(Pointer pipe, Pointer overlapped);

    Pointer CreateFileA(String name, int desiredAccess, int shareMode, Pointer securityAttributes,
                        int creationDisposition, int flagsAndAttributes, Pointer templateFile);

    boolean SetNamedPipeHandleState(Pointer pipe, IntByReference mode, Pointer maxCollectionCount, Pointer collectDataTimeout);

    boolean WriteFile(Pointer file, byte[] buffer, int bytesToWrite, IntByReference bytesWritten, Pointer overlapped);

    boolean ReadFile(Pointer file, byte[] buffer, int bytesToRead, IntByReference bytesRead, Pointer overlapped);

    boolean FlushFileBuffers(Pointer file);

    /**
     * @return the kernel32 library
     */
    static Kernel32Pipes load() {
        return (Kernel32Pipes) Native.loadLibrary("kernel32", Kernel32Pipes.class);
    }

    /**
     * @return the full name of a local named pipe
     */
    static String pipePath(String name) {
        return "\\\\.\\pipe\\" + name;
    }
}
