// Stand-in for com.macrovision.flexlm.ConnectionData, the Java client of the FlexNet (FLEXlm) licence server (a commercial
// product, not served by Maven Central or Debian). This stand-in has no licence server behind it: every licence
// request is refused with a FlexlmException, so the program takes its own no-licence path. Written from this
// program's callers only.
package com.macrovision.flexlm;

/**
 * How the client talks to a licence server.
 */
public interface ConnectionData {

    /**
     * Called with the heartbeat that watches the connection once it is made.
     */
    void initHeartbeat(Heartbeat heartbeat);

    /**
     * @return how many seconds to wait for the server
     */
    int getServerTimeout();
}
