package com.nordedex.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command through the Windows command interpreter so its standard output and error go to files (for
 * programs whose output Java can't capture directly). Used on Windows only.
 */
public final class WindowsCommandWrapper {

    private WindowsCommandWrapper() {
    }

    /**
     * @param quoteArguments true to put each part of the command in quotes (for paths with spaces)
     * @return the command line that runs the command with its output redirected to the files
     */
    public static List<String> wrapCommand(List<String> command, boolean quoteArguments, File stdoutFile, File stderrFile) {
        List<String> parts = new ArrayList<>();
        for (String part : command) {
            parts.add(quoteArguments ? quote(part) : part);
        }
        String line = String.join(" ", parts) + " > " + quote(stdoutFile.getAbsolutePath()) + " 2> " + quote(stderrFile.getAbsolutePath());
        // cmd.exe /c removes the outer quotes and runs what is between them
        return new ArrayList<>(Arrays.asList("cmd.exe", "/c", "\"" + line + "\""));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\"", "\\\"") + "\"";
    }
}
