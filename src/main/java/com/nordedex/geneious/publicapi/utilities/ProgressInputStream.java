package com.nordedex.geneious.publicapi.utilities;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import jebl.util.ProgressListener;

/**
 * An input stream that reports to a progress listener how much of it has been read, and stops with a
 * {@link ProgressInterruptedIOException} once the listener is canceled.
 */
public class ProgressInputStream extends FilterInputStream {

    /**
     * Thrown by a read after the progress listener was canceled.
     */
    public static class ProgressInterruptedIOException extends InterruptedIOException {
        public ProgressInterruptedIOException() {
            super("Canceled");
        }
    }

    private final ProgressListener progressListener;
    private final long length;
    private long bytesRead = 0;

    /**
     * @param length the number of bytes the stream will give, or 0 or less if that isn't known (then no progress
     *               fraction is reported, only cancelation is watched)
     */
    public ProgressInputStream(ProgressListener progressListener, InputStream in, long length) {
        super(in);
        this.progressListener = progressListener;
        this.length = length;
    }

    @Override
    public int read() throws IOException {
        checkCanceled();
        int b = super.read();
        if (b != -1) {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        checkCanceled();
        int read = super.read(buffer, offset, count);
        if (read > 0) {
            advance(read);
        }
        return read;
    }

    @Override
    public long skip(long count) throws IOException {
        checkCanceled();
        long skipped = super.skip(count);
        if (skipped > 0) {
            advance(skipped);
        }
        return skipped;
    }

    private void checkCanceled() throws ProgressInterruptedIOException {
        if (progressListener.isCanceled()) {
            throw new ProgressInterruptedIOException();
        }
    }

    private void advance(long count) {
        bytesRead += count;
        if (length > 0) {
            progressListener.setProgress(Math.min(bytesRead, length), length);
        }
    }
}
