// Stand-in for com.nordedex.isul.SosActivatingController, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in never starts
// an activation, so never hands one out. Written from this program's callers only.
package com.nordedex.isul;

import java.util.function.Consumer;

/**
 * An activation in progress that the user asked for help with: it can go on by signing in through the browser or
 * by entering a licence key or licence server instead.
 */
public interface SosActivatingController {

    /**
     * How a sign-in through the browser is going.
     */
    interface SignInStatus {
        boolean isWaitingForBrowser();

        boolean isSucceeded();

        boolean isFailed();

        String getErrorMessage();
    }

    void startBrowserSignIn(Consumer<SignInStatus> statusListener);

    void startSerialNumberActivation();

    /** Refreshes the licence data once the activation is over. */
    void finishActivation() throws Exception;
}
