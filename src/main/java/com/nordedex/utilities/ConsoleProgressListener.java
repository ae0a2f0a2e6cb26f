package com.nordedex.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;

import jebl.util.ProgressListener;

/**
 * Reports progress as lines of text ("45% Importing...") on a stream, for command-line and batch runs; a line
 * "cancel" read from the input (if one is given) cancels the work.
 */
public class ConsoleProgressListener extends ProgressListener {

    /** The line that cancels the work when read from the input. */
    public static final String CANCEL_COMMAND = "cancel";

    private final PrintStream out;
    private volatile boolean canceled = false;
    private String message = "";
    private int percent = -1;

    /**
     * @param out where progress is written
     * @param in  where a cancel command may be read from, or null
     */
    public ConsoleProgressListener(PrintStream out, InputStream in) {
        this.out = out;
        if (in != null) {
            Thread reader = new Thread(() -> readCommands(in), "Console progress cancel reader");
            reader.setDaemon(true);
            reader.start();
        }
    }

    private void readCommands(InputStream in) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().equalsIgnoreCase(CANCEL_COMMAND)) {
                    canceled = true;
                    return;
                }
            }
        } catch (IOException e) {
            // the input closed: nothing more can cancel
        }
    }

    @Override
    protected synchronized void _setProgress(double fractionCompleted) {
        int newPercent = (int) Math.max(0, Math.min(100, Math.round(fractionCompleted * 100)));
        if (newPercent != percent) {
            percent = newPercent;
            show(out, describe());
        }
    }

    @Override
    protected synchronized void _setIndeterminateProgress() {
        percent = -1;
    }

    @Override
    protected synchronized void _setMessage(String newMessage) {
        String text = newMessage == null ? "" : newMessage;
        if (!text.equals(message)) {
            message = text;
            if (!text.isEmpty()) {
                show(out, describe());
            }
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Cancels the work being reported.
     */
    public void cancel() {
        canceled = true;
    }

    private String describe() {
        return percent >= 0 ? (percent + "% " + message).trim() : message;
    }

    /**
     * Writes the current state; one line each time.
     */
    protected void show(PrintStream stream, String text) {
        stream.println(text);
    }
}
