package com.nordedex.core.init;

import com.nordedex.core.download.DownloadManager;
import com.nordedex.core.startup.Startup;

/**
 * Start-up steps of the core that have to wait for the main window.
 */
public final class Initializer {
    private Initializer() {
    }

    /**
     * Called once the main window has finished initialising: releases the work held back until then.
     */
    public static void afterMainFrameInitialised() {
        DownloadManager.setReady();
        Startup.setInitialised();
    }
}
