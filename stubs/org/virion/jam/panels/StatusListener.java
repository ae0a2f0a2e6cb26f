// Stand-in for org.virion.jam.panels.StatusListener from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.panels;

/**
 * Told when a {@link StatusProvider}'s status changes.
 */
public interface StatusListener {
    /**
     * @param status     the new status: 0 idle, 1 working, 128 cancelled
     * @param statusText the message that goes with it
     */
    void statusChanged(int status, String statusText);
}
