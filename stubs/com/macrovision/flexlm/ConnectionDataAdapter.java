// Stand-in for com.macrovision.flexlm.ConnectionDataAdapter, the Java client of the FlexNet (FLEXlm) licence server (a commercial
// product, not served by Maven Central or Debian). This stand-in has no licence server behind it: every licence
// request is refused with a FlexlmException, so the program takes its own no-licence path. Written from this
// program's callers only.
package com.macrovision.flexlm;

/**
 * The base class applications extend to give their {@link ConnectionData}.
 */
public abstract class ConnectionDataAdapter implements ConnectionData {
}
