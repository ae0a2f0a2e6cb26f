package com.nordedex.geneious.publicapi.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import jebl.util.Cancelable;

/**
 * Runs an external program, passes each line it writes to an {@link OutputListener}, and stops it when the
 * cancelable is canceled.
 */
public class Execution {

    /**
     * Receives the lines an external program writes.
     */
    public abstract static class OutputListener {
        /**
         * A line the program wrote to standard out, without its line end.
         */
        public abstract void stdoutWritten(String line);

        /**
         * A line the program wrote to standard error, without its line end.
         */
        public abstract void stderrWritten(String line);
    }

    private static final long POLL_MILLIS = 100;

    private final String[] command;
    private final Cancelable cancelable;
    private final OutputListener outputListener;
    private final String input;
    private final boolean mergeStderrIntoStdout;
    private File workingDirectory;
    private File stdoutSourceFile;
    private File stderrSourceFile;

    /**
     * @param command               the program and its arguments
     * @param cancelable            checked while the program runs; once canceled the program is stopped
     * @param outputListener        receives the lines the program writes
     * @param input                 text written to the program's standard in, which is then closed; null or "" for none
     * @param mergeStderrIntoStdout true to pass standard error lines to {@link OutputListener#stdoutWritten(String)} too
     */
    public Execution(String[] command, Cancelable cancelable, OutputListener outputListener, String input, boolean mergeStderrIntoStdout) {
        this.command = command.clone();
        this.cancelable = cancelable;
        this.outputListener = outputListener;
        this.input = input;
        this.mergeStderrIntoStdout = mergeStderrIntoStdout;
    }

    /**
     * The directory the program runs in; by default the program's own working directory.
     */
    public void setWorkingDirectory(String path) {
        this.workingDirectory = new File(path);
    }

    /**
     * For a command that writes its output to files rather than to its streams (e.g. one wrapped to run on Windows):
     * the lines written to these files are passed to the output listener as the program writes them.
     */
    public void setStdoutAndStderrSourceFiles(File stdoutFile, File stderrFile) {
        this.stdoutSourceFile = stdoutFile;
        this.stderrSourceFile = stderrFile;
    }

    /**
     * Runs the program with this program's environment and waits for it to end.
     *
     * @return the program's exit code
     */
    public int execute() throws IOException, InterruptedException {
        return execute(Collections.emptyMap());
    }

    /**
     * Runs the program and waits for it to end.
     *
     * @param environment variables to set for the program in addition to (or in place of) this program's own
     * @return the program's exit code
     */
    public int execute(Map<String, String> environment) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(environment);
        if (workingDirectory != null) {
            builder.directory(workingDirectory);
        }
        builder.redirectErrorStream(mergeStderrIntoStdout);
        Process process = builder.start();

        Thread stdoutReader = startReader(process.getInputStream(), true, "stdout");
        Thread stderrReader = mergeStderrIntoStdout ? null : startReader(process.getErrorStream(), false, "stderr");
        writeInput(process);

        FileTail stdoutTail = stdoutSourceFile != null ? new FileTail(stdoutSourceFile, true) : null;
        FileTail stderrTail = stderrSourceFile != null ? new FileTail(stderrSourceFile, false) : null;
        try {
            while (process.isAlive()) {
                if (cancelable != null && cancelable.isCanceled()) {
                    process.destroy();
                    break;
                }
                readTails(stdoutTail, stderrTail, false);
                process.waitFor(POLL_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            int exitCode = process.waitFor();
            stdoutReader.join();
            if (stderrReader != null) {
                stderrReader.join();
            }
            readTails(stdoutTail, stderrTail, true);
            return exitCode;
        } catch (InterruptedException e) {
            process.destroy();
            throw e;
        } finally {
            if (stdoutTail != null) {
                stdoutTail.close();
            }
            if (stderrTail != null) {
                stderrTail.close();
            }
        }
    }

    private void writeInput(Process process) throws IOException {
        try (OutputStream stdin = process.getOutputStream()) {
            if (input != null && !input.isEmpty()) {
                stdin.write(input.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private Thread startReader(InputStream stream, boolean stdout, String streamName) {
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    deliver(line, stdout);
                }
            } catch (IOException e) {
                Logs.fine("Stopped reading " + streamName + " of " + command[0] + ": " + e.getMessage());
            }
        }, "Execution " + streamName + " reader");
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    private void deliver(String line, boolean stdout) {
        synchronized (outputListener) {
            if (stdout) {
                outputListener.stdoutWritten(line);
            } else {
                outputListener.stderrWritten(line);
            }
        }
    }

    private void readTails(FileTail stdoutTail, FileTail stderrTail, boolean includePartialLine) throws IOException {
        if (stdoutTail != null) {
            stdoutTail.read(includePartialLine);
        }
        if (stderrTail != null) {
            stderrTail.read(includePartialLine);
        }
    }

    /**
     * Follows a file that the program writes, passing on each complete line.
     */
    private class FileTail {
        private final File file;
        private final boolean stdout;
        private RandomAccessFile reader;
        /** Bytes read after the last complete line. */
        private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();

        FileTail(File file, boolean stdout) {
            this.file = file;
            this.stdout = stdout;
        }

        void read(boolean includePartialLine) throws IOException {
            if (reader == null) {
                if (!file.exists()) {
                    return;
                }
                reader = new RandomAccessFile(file, "r");
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = reader.read(buffer)) > 0) {
                pending.write(buffer, 0, read);
            }
            byte[] data = pending.toByteArray();
            int lineStart = 0;
            for (int i = 0; i < data.length; i++) {
                if (data[i] == '\n') {
                    int lineEnd = i > lineStart && data[i - 1] == '\r' ? i - 1 : i;
                    deliver(new String(data, lineStart, lineEnd - lineStart, StandardCharsets.UTF_8), stdout);
                    lineStart = i + 1;
                }
            }
            pending.reset();
            if (includePartialLine) {
                if (lineStart < data.length) {
                    deliver(new String(data, lineStart, data.length - lineStart, StandardCharsets.UTF_8), stdout);
                }
            } else {
                pending.write(data, lineStart, data.length - lineStart);
            }
        }

        void close() {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logs.fine("Failed to close " + file + ": " + e.getMessage());
                }
            }
        }
    }
}
