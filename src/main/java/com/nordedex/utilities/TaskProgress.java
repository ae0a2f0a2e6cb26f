package com.nordedex.utilities;

import java.io.PrintStream;

/**
 * Progress of a command-line task, shown on standard output on one line that is rewritten as the task goes
 * on; {@link #finish()} ends that line.
 */
public class TaskProgress extends ConsoleProgressListener {

    private int shownLength = 0;

    public TaskProgress() {
        super(System.out, null);
    }

    @Override
    protected synchronized void show(PrintStream stream, String text) {
        StringBuilder line = new StringBuilder("\r").append(text);
        for (int i = text.length(); i < shownLength; i++) {
            line.append(' ');
        }
        shownLength = text.length();
        stream.print(line);
        stream.flush();
    }

    /**
     * Ends the progress line, so what is printed next starts on a line of its own.
     */
    public synchronized void finish() {
        if (shownLength > 0) {
            System.out.println();
            shownLength = 0;
        }
    }
}
