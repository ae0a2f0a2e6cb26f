// Stand-in for com.nordedex.isul.LicensingSession, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in never starts
// an activation, so never hands one out. Written from this program's callers only.
package com.nordedex.isul;

/**
 * The activation session behind the activation window.
 */
public interface LicensingSession extends SosActivatingController {
    /** Activates with what the user entered. */
    void activate() throws Exception;
}
