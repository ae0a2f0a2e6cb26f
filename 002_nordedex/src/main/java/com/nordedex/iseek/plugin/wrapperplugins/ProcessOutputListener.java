/*
 * Receives a running process's stdout and stderr lines. Stdout goes either to a file or to a
 * bounded in-memory buffer, stderr is always buffered, and when a progress listener is present the
 * latest ten buffered lines are shown as its message. Once the process ends, close must be called
 * so the stdout file is flushed and closed. getStdout, getStderr and buildFailureMessage then read
 * the buffers to report what the program printed. A failure while writing the stdout file is
 * stored rather than thrown, and buildFailureMessage reports it before anything else.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import jebl.util.ProgressListener;

class ProcessOutputListener extends Execution.OutputListener {
    /**
     * stdoutBuffer is null exactly when stdout is written to a file.
     */
    private final OutputBuffer stdoutBuffer, stderrBuffer;
    private final BufferedWriter stdoutWriter;
    /**
     * Only the most recent write failure is kept, and writing is still attempted for later lines.
     */
    private IOException writeError = null;
    /**
     * Newest prefixed lines, at most ten, shared by stdout and stderr for the progress message.
     */
    List<String> lines = new LinkedList<String>();

    private final ProgressListener progressListener;
    private final String messagePrefix;

    ProcessOutputListener(File stdoutPath, ProgressListener progressListener, String messagePrefix) throws DocumentOperationException {
        this.progressListener = progressListener;
        this.messagePrefix=messagePrefix;
        if (stdoutPath != null) {
            try {
                stdoutWriter = new BufferedWriter(new FileWriter(stdoutPath));
            } catch (IOException e) {
                throw new DocumentOperationException("Could not create writer for " + stdoutPath.getAbsolutePath());
            }
            stdoutBuffer = null;
        }
        else {
            stdoutWriter = null;
            stdoutBuffer = new OutputBuffer();
        }
        stderrBuffer = new OutputBuffer();
    }

    /**
     * In file mode each line goes only to the file with a newline added, and it is neither shown
     * as progress nor buffered.
     */
    public void stdoutWritten(String s) {
        if (stdoutWriter != null) {
            try {
                stdoutWriter.write(s + "\n");
            } catch (IOException e) {
                writeError = e;
            }
        } else {
            if (progressListener!=null){
                appendLine(s);
            }
            stdoutBuffer.append(s);
        }

    }

    /**
     * Stderr is always buffered, even when stdout goes to a file.
     */
    public void stderrWritten(String s) {
        if (progressListener != null) {
            appendLine(s);
        }
        stderrBuffer.append(s);
    }

    /**
     * Only the file writer needs closing; in buffer mode this does nothing.
     */
    public void close() throws DocumentOperationException {
        if (stdoutWriter != null) {
            try {
                stdoutWriter.close();
            } catch (IOException e) {
                throw new DocumentOperationException("Could not close stdout", e);
            }
        }
    }

    /**
     * Keeps the newest ten prefixed lines and passes them to the progress listener as one combined
     * message, so the eleventh line pushes out the first. Lines containing the listed
     * missing-index warning are left out of the display only; the buffers still receive them.
     */
    private void appendLine(String s) {
        //skip known extraneous warnings
        if (s.contains("index file input.fasta.fai not found"))return;

        lines.add(messagePrefix + s);
        if (lines.size()>10) {
            lines.remove(0);
        }
        String message = ExecutionForOperation.OutputListenerThatNotifiesProgressListener.getConcatenatedLinesFadingEarlierOnes(lines);
        progressListener.setMessage(message);
    }

    private class OutputBuffer {
        private LinkedList<String> head = new LinkedList<String>();
        private LinkedList<String> tail = new LinkedList<String>();
        private int truncatedCount = 0;

        void append(String line) {
            if (head.size() < 500) {
                head.add(line);
            } else {
                if (tail.size() >= 500) {
                    tail.removeFirst();
                    truncatedCount++;
                }
                tail.add(line);
            }
        }

        /**
         * Creates a {@link String} that contains the concatenation of a subset of the {@link String}s supplied via {@link #append(String)}.
         * The first 500 such {@link String}s will be present, along with the most recent 500 (or fewer, if there have not been 1000 {@link String}s appended),
         * and the number (if any) of those in between that have been omitted.
         */
        String toText() {
            StringBuilder toReturn = new StringBuilder();
            toReturn.append(StringUtilities.join("\n", head));
            if (truncatedCount > 0) {
                toReturn.append("\n...(").append(truncatedCount).append(" lines truncated)...\n");
            }
            toReturn.append(StringUtilities.join("\n", tail));
            return toReturn.toString();
        }

        /**
         * Checking head is enough, because tail only receives lines once head is full.
         */
        boolean isEmpty() {
            return head.isEmpty();
        }
    }

    /**
     * Returns an empty string in file mode, where stdout was never buffered.
     */
    public String getStdout() {
        return stdoutBuffer != null ? stdoutBuffer.toText() : "";
    }

    public String getStderr() {
        return stderrBuffer != null ? stderrBuffer.toText() : "";
    }

    /**
     * Reports in priority order: a stdout write failure first, then stderr (with buffered stdout
     * added after it), then stdout on its own, and finally a fixed no-errors message.
     */
    String buildFailureMessage(String programName) {
        if(writeError != null) {
            return programName + " failed to write to output file. Reason:\n" + writeError.getMessage();
        }

        if(!stderrBuffer.isEmpty()) {
            String message = programName + " reported the following errors:\n" + stderrBuffer.toText().trim();
            // Stdout is only added when it was buffered in memory rather than written to a file.
            if(stdoutBuffer != null && !stdoutBuffer.isEmpty()) {
                message += "\n\nAnd it reported the following output:\n" + stdoutBuffer.toText().trim();
            }
            return message;
        }

        if(stdoutBuffer != null && !stdoutBuffer.isEmpty()) {
            return programName + " reported no errors, but it did report the following output:\n" + stdoutBuffer.toText().trim();
        }

        return programName + " reported no error messages";
    }
}
