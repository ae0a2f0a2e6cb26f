package com.nordedex.geneious.privateApi.plugin;

/**
 * Lets code outside the application open the program's manager of wrapper plugins (plugins that run an external
 * program). The wrapper plugin manager registers how to show itself when it is created.
 */
public final class WrapperPluginUtilities {
    private static volatile Runnable showWrapperPluginGuiRunnable;

    private WrapperPluginUtilities() {
    }

    /**
     * @param runnable shows the wrapper plugin manager; may be called on any thread
     */
    public static void setShowWrapperPluginGuiRunnable(Runnable runnable) {
        showWrapperPluginGuiRunnable = runnable;
    }

    /**
     * Shows the wrapper plugin manager.
     *
     * @throws IllegalStateException if no wrapper plugin manager has been created
     */
    public static void showWrapperPluginGui() {
        Runnable runnable = showWrapperPluginGuiRunnable;
        if (runnable == null) {
            throw new IllegalStateException("The wrapper plugin manager has not been created");
        }
        runnable.run();
    }
}
