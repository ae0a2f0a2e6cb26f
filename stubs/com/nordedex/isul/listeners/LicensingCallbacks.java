// Stand-in for com.nordedex.isul.listeners.LicensingCallbacks, part of ISUL, the online user licensing client library
// of the program's maker (not served by Maven Central or Debian). No licensing service is reached: no request ever gets
// far enough to call back. Written from this program's callers only.
package com.nordedex.isul.listeners;

/**
 * What the program does for the library during licensing.
 */
public interface LicensingCallbacks extends ReleaseRequest {
    /**
     * Shows the user a problem the library met (e.g. with the licence file on this computer).
     */
    void showMessage(String title, String message);
}
