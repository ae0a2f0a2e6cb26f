/*
 * Reads messages line by line from a file that is opened at construction. Each line is logged and
 * passed to handleMessage until input ends, and then the reader is closed.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FileMessageThread extends MessageThread {
    private FileReader reader;


    public FileMessageThread(File file) throws FileNotFoundException {
        reader = new FileReader(file);
    }

    @Override
    protected void processMessages() {
        // Closing reader1 at the end also closes the wrapped FileReader.
        BufferedReader reader1 = new BufferedReader(reader);
        while(true) {
            String line = null;
            try {
                // A read error leaves line as null, so it ends the loop just as end of file does.
                line = reader1.readLine();
            } catch (IOException e) {
                // continue on
            }
            if(line == null) {
                GeneralUtilities.attemptClose(reader1);
                break;
            }
            Logs.info("Message = " + line);
            handleMessage(line);
        }
    }
}
