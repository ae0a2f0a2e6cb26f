// Stand-in for com.macrovision.flexlm.HeartbeatAdapter, the Java client of the FlexNet (FLEXlm) licence server (a commercial
// product, not served by Maven Central or Debian). This stand-in has no licence server behind it: every licence
// request is refused with a FlexlmException, so the program takes its own no-licence path. Written from this
// program's callers only.
package com.macrovision.flexlm;

/**
 * Told by a {@link Heartbeat} about the connection to the licence server.
 */
public abstract class HeartbeatAdapter {

    /**
     * The connection to the licence server was lost and could not be made again.
     */
    public abstract void reconnectFailed(HeartbeatEvent event);
}
