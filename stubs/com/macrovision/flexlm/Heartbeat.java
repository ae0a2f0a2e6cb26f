// Stand-in for com.macrovision.flexlm.Heartbeat, the Java client of the FlexNet (FLEXlm) licence server (a commercial
// product, not served by Maven Central or Debian). This stand-in has no licence server behind it: every licence
// request is refused with a FlexlmException, so the program takes its own no-licence path. Written from this
// program's callers only.
package com.macrovision.flexlm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the connection to a licence server and tells its listeners when the connection is lost. Here no
 * connection is ever made, so no heartbeat runs.
 */
public class Heartbeat {
    private final List<HeartbeatAdapter> listeners = new CopyOnWriteArrayList<>();

    public void addHeartbeatListener(HeartbeatAdapter listener) {
        listeners.add(listener);
    }
}
