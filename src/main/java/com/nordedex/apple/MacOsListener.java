package com.nordedex.apple;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * Receives what macOS asks the application to do (open files, show the about box or preferences, quit, open
 * a URI); registered with {@link MacOsUtilities#addMacOsListener(MacOsListener)}. Only called on a Mac.
 */
public abstract class MacOsListener {

    /** Lets a listener allow or refuse a quit request. */
    public interface QuitResponse {
        void performQuit();

        void cancelQuit();
    }

    public abstract void openFiles(List<File> files);

    public abstract void showAbout();

    public abstract void showPreferences();

    /**
     * A quit was requested (e.g. Quit in the application menu); quits unless a listener decides otherwise.
     */
    public void quit(QuitResponse quitResponse) {
        quitResponse.performQuit();
    }

    /**
     * A URI of the application's scheme was opened; listeners that handle URIs override this, others ignore it.
     */
    public void openURI(URI uri) {
    }
}
