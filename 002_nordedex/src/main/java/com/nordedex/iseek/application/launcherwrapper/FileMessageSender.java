/*
 * Writes messages as lines to a file. The constructor only records the absolute path, openChannel
 * opens the file and truncates it, and writeMessage echoes each message to standard output before
 * writing it to the file.
 */
package com.nordedex.iseek.application.launcherwrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Sends messages by writing lines to a file.
 */
public class FileMessageSender extends MessageSender {

    /**
     * This is null until openChannel succeeds, so writeMessage must not run before a successful
     * open.
     */
    private PrintStream writer;
    private final String path;

    public FileMessageSender(File file) throws FileNotFoundException {
        path = file.getAbsolutePath();
    }

    @Override
    protected boolean openChannel() {
        try {
            // A failure to open is printed and returned as false instead of being thrown.
            FileOutputStream pipe = new FileOutputStream(path);
            writer = new PrintStream(pipe);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    protected void writeMessage(String message) {
        System.out.println("Written message = " + message);
        writer.println(message);
    }


    public String getPath() {
        return path;
    }

    PrintStream getWriter() {
        return writer;
    }
}
