// Stand-in for com.macrovision.flexlm.HeartbeatEvent, the Java client of the FlexNet (FLEXlm) licence server (a commercial
// product, not served by Maven Central or Debian). This stand-in has no licence server behind it: every licence
// request is refused with a FlexlmException, so the program takes its own no-licence path. Written from this
// program's callers only.
package com.macrovision.flexlm;

/**
 * What a {@link Heartbeat} tells its listeners about.
 */
public class HeartbeatEvent {
}
