// Stand-in for com.exe4j.Controller, the Java API of the exe4j native Windows launcher (a commercial product,
// not served by Maven Central or Debian). Written from this program's callers only.
package com.exe4j;

/**
 * Talks to the exe4j launcher that started this JVM.
 */
public final class Controller {

    private Controller() {
    }

    /**
     * Told when the program is started again while this instance runs (the launcher passes the new start's
     * arguments to the running instance instead of starting a second one).
     */
    public interface StartupListener {
        /**
         * @param parameters the arguments of the new start
         */
        void startupPerformed(String parameters);
    }

    /**
     * Asks the exe4j launcher to report later starts of the program to the listener.
     * This does nothing here: only the exe4j native launcher (on Windows) reports later starts, and this program
     * is not started by it, so there are none to report.
     */
    public static void registerStartupListener(StartupListener listener) {
        // no exe4j launcher: nothing will report starts (see above)
    }
}
