package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Keeps the main window reachable: every interval it checks the window against the screens (which change when
 * a monitor is unplugged or the resolution changes) and moves it back onto the screen it is mostly on.
 */
public class MainFrameWatcher {

    private final Window window;
    private final boolean keepWhollyOnScreen;

    /**
     * Starts watching.
     *
     * @param keepWhollyOnScreen true to act whenever part of the window is off the screens, false only when
     *                           none of it is on any screen
     */
    public MainFrameWatcher(int intervalMillis, boolean keepWhollyOnScreen, Window window) {
        this.window = window;
        this.keepWhollyOnScreen = keepWhollyOnScreen;
        if (!GraphicsEnvironment.isHeadless()) {
            new NamedTimer("MainFrameWatcher", intervalMillis, e -> check()).start();
        }
    }

    private void check() {
        if (!window.isShowing()) {
            return;
        }
        if (window instanceof Frame && (((Frame) window).getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
            return;
        }
        Rectangle bounds = window.getBounds();
        long visibleArea = 0;
        boolean whollyOnOneScreen = false;
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            Rectangle screen = device.getDefaultConfiguration().getBounds();
            Rectangle overlap = screen.intersection(bounds);
            if (!overlap.isEmpty()) {
                visibleArea += (long) overlap.width * overlap.height;
            }
            if (screen.contains(bounds)) {
                whollyOnOneScreen = true;
            }
        }
        if (visibleArea == 0 || (keepWhollyOnScreen && !whollyOnOneScreen)) {
            GuiUtilities.ensureWindowIsOnScreen(window);
        }
    }
}
