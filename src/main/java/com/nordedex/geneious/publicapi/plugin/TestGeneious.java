package com.nordedex.geneious.publicapi.plugin;

/**
 * Tells code whether it runs inside a test rather than inside the application. Code loaded by a test harness
 * (for example through {@link GeneiousTestImplementation}) is taken to run in a test until the application's own
 * start-up says otherwise.
 */
public class TestGeneious {
    private static volatile boolean runningTest = true;
    private static volatile boolean runningApplication = false;

    private TestGeneious() {
    }

    /**
     * @return true when this code runs inside a test rather than the application started through its main method
     */
    public static boolean isRunningTest() {
        return runningTest && !runningApplication;
    }

    /**
     * Called by the application's main method before anything else: this run is not a test.
     */
    public static void setNotRunningTest() {
        runningTest = false;
    }

    /**
     * Called when the application itself is launched, so from then on this run counts as the application
     * whatever way it was entered.
     */
    public static void setRunningApplication() {
        runningApplication = true;
    }
}
