// Stand-in for com.macrovision.flexlm.Feature, the Java client of the FlexNet (FLEXlm) licence server (a commercial
// product, not served by Maven Central or Debian). This stand-in has no licence server behind it: every licence
// request is refused with a FlexlmException, so the program takes its own no-licence path. Written from this
// program's callers only.
package com.macrovision.flexlm;

/**
 * A licensed feature as a licence source describes it. Dates and version are as the licence states them.
 */
public interface Feature {

    String getSignature();

    String getExpirationDate();

    String getStartDate();

    String getVersion();

    String getVendorString();
}
