package com.nordedex.apple;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.RootPaneContainer;

/**
 * macOS integration. Mac only: off a Mac (and without a display) every call here returns without doing
 * anything, since the features don't exist there.
 */
public final class MacOsUtilities {

    /** The name shown in the Mac menu bar and dock when not running from an application bundle. */
    private static final String APPLICATION_NAME = "iSeek";

    private MacOsUtilities() {
    }

    private static boolean isMacWithDisplay() {
        return SystemUtilities.isMac() && !GraphicsEnvironment.isHeadless();
    }

    /**
     * Passes macOS requests (open files, about, preferences, quit, open URI) to the listener.
     */
    public static void addMacOsListener(MacOsListener listener) {
        if (!isMacWithDisplay() || !Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
            desktop.setOpenFileHandler(event -> listener.openFiles(event.getFiles()));
        }
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler(event -> listener.showAbout());
        }
        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler(event -> listener.showPreferences());
        }
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler((event, response) -> listener.quit(new MacOsListener.QuitResponse() {
                @Override
                public void performQuit() {
                    response.performQuit();
                }

                @Override
                public void cancelQuit() {
                    response.cancelQuit();
                }
            }));
        }
        if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
            desktop.setOpenURIHandler(event -> listener.openURI(event.getURI()));
        }
    }

    /**
     * Lets the window use macOS full screen (the green title-bar button).
     */
    public static void enableFullScreenSupport(Window window) {
        if (isMacWithDisplay() && window instanceof RootPaneContainer) {
            ((RootPaneContainer) window).getRootPane().putClientProperty("apple.awt.fullscreenable", Boolean.TRUE);
        }
    }

    /**
     * Running from source rather than an application bundle: names the application in the menu bar and dock,
     * which a bundle would otherwise do. Call before the first window.
     */
    public static void setRunningFromSource() {
        if (!SystemUtilities.isMac()) {
            return;
        }
        System.setProperty("apple.awt.application.name", APPLICATION_NAME);
        Logs.fine("Running from source on macOS");
    }
}
