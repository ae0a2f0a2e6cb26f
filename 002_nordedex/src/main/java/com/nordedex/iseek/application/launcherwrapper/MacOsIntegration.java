/*
 * Routes macOS application requests (open files, show about, show preferences, quit, open a URI)
 * into the application, either through a listener registered with MacOsUtilities or through XML
 * messages read line by line from a file. Both routes end in a MacOsEventListener, whose
 * open-files handling converts files to absolute paths and queues them through
 * FileImporterManager. The static active flag is shared by every listener instance and gates the
 * about and preferences requests, so these are ignored until setActive(true) is called.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.apple.MacOsListener;
import com.nordedex.apple.MacOsUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.AboutFrame;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.StandardActions;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Contains OS X specific functionality
 */
public class MacOsIntegration {

    private MacOsIntegration() {
        // Do not use
    }

    /**
     * Queues the files at the given paths for opening in this application.
     *
     * @param files Paths of files to open
     */
    public static void openFiles2(List<String> files) {
        // Each path is wrapped in a File without any existence check, and files are queued in list
        // order.
        for(String filename: files) {
            FileImporterManager.queueOpenedFile(new File(filename));
        }
    }

    /**
     * The reader is opened before the thread starts, so a missing file fails here on the caller's
     * thread as a RuntimeException rather than inside the background loop.
     */
    public static void listenForMessages(final File outputPipe) {
        try {
            final BufferedReader reader = new BufferedReader(new FileReader(outputPipe));

            Thread thread = new Thread("NamedPipeMacosThread") {
                @Override
                public void run() {
                    BufferedReader in = reader;
                    // The loop has no exit, and the daemon flag set below keeps it from holding
                    // the JVM open.
                    while (true) {
                        try {
                            final String line = in.readLine();
                            // readLine returns null at end of stream, so the file is closed and
                            // reopened to keep reading anything written to it later.
                            if (line == null) {
                                in.close();
                                in = new BufferedReader(new FileReader(outputPipe));
                                continue;
                            }

                            try {
                                // Each line must hold one complete XML document; a line that fails
                                // to parse is reported through ErrorUtilities and the loop moves
                                // on to the next line.
                                Element e = new SAXBuilder().build(new StringReader(line)).getRootElement();
                                Message message = (Message) XMLSerializer.classFromXML(e);
                                // A fresh listener per message behaves the same as the installed
                                // one because the active flag it checks is static.
                                MacOsListener listener = new MacOsEventListener();
                                if(message instanceof MacOsOpenfilesMessage) {
                                    List<String> filePaths = ((MacOsOpenfilesMessage)message).getFilePaths();
                                    List<File> files = new ArrayList<File>();
                                    for(String filePath : filePaths) {
                                        files.add(new File(filePath));
                                    }
                                    listener.openFiles(files);
                                } else if(message instanceof ShowAboutMessage) {
                                    listener.showAbout();
                                } else if(message instanceof ShowPreferencesMessage) {
                                    listener.showPreferences();
                                } else {
                                    // Nothing inside run catches this exception, so a message of
                                    // an unknown type ends the reading thread.
                                    throw new RuntimeException("unexpected message type: " + message.getClass());
                                }
                            } catch (JDOMException ex) {
                                ErrorUtilities.reportError(ex.getMessage(), ex);
                            } catch (XMLSerializationException e1) {
                                // A serialization failure is rethrown unchecked and likewise ends
                                // the reading thread.
                                throw new RuntimeException(e1);
                            }
                        } catch (IOException e) {
                            // ignore and continue
                        }
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Set up the application so that it will receive the following calls from Mac OS X:
     * <ul>
     * <li>A request to open some files</li>
     * <li>A request to show preferences</li>
     * <li>A request to show the about box</li>
     * <li>A request to quit</li>
     * <li>A request to open a URI</li>
     * </ul>
     */
    public static void installMacOsListener() {
        MacOsUtilities.addMacOsListener(new MacOsEventListener());
    }




    /**
     * Sets whether requests to show preferences or the about box are handled.
     * 
     * @param active
     */
    public static void setActive(boolean active) {
        // Affects every listener at once, including those already installed or created by the
        // reading thread.
        MacOsIntegration.active = active;
    }


    /**
     * Starts false, so about and preferences requests are dropped until setActive(true).
     */
    private static boolean active = false;

    private static class MacOsEventListener extends MacOsListener {

        @Override
        public void openFiles(List<File> files) {
            List<String> filenames = new ArrayList<String>();
            for(File file : files) {
                // Absolute paths keep the result independent of the working directory, so a
                // relative File("a.txt") becomes its full path before being queued.
                filenames.add(file.getAbsolutePath());
            }
            MacOsIntegration.openFiles2(filenames);
        }

        @Override
        public void showPreferences() {
            // While inactive the request is silently dropped rather than deferred.
            if(!active) {
                return;
            }

            StandardActions.openPreferences();
        }

        @Override
        public void showAbout() {
            if(!active) {
                return;
            }
            new AboutFrame(GuiUtilities.getMainFrame()).initialise();
        }

        public void quit(final QuitResponse quitResponse) {
            // The cast assumes the main frame is an ISeekFrame, and a null main frame leads to
            // cancelQuit.
            ISeekFrame frame = (ISeekFrame) GuiUtilities.getMainFrame();
            // If tryShutdown returns true, the quit is left to the callback, which calls
            // performQuit; if it returns false, cancelQuit is called.
            if (frame != null && frame.tryShutdown(true, true, new Runnable() {
                        public void run() {
                            quitResponse.performQuit();
                        }
                    }, null)) {
                return;
            }
            quitResponse.cancelQuit();
        }

        public void openURI(URI uri) {
            // The URI is passed on as its string form.
            GeneiousUriHandler.openUri(uri.toString());
        }
    }

}
