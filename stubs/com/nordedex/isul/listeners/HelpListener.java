// Stand-in for com.nordedex.isul.listeners.HelpListener, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: no activation window is
// ever opened to ask for help from. Written from this program's callers only.
package com.nordedex.isul.listeners;

import com.nordedex.isul.LicensingSession;

/**
 * Asked to help the user with an activation.
 */
public interface HelpListener extends ReleaseRequest {
    void showHelp(LicensingSession session);
}
