// Stand-in for com.nordedex.isul.listeners.StatusListener, part of ISUL, the online user licensing client library of
// the program's maker (not served by Maven Central or Debian). No licensing service is reached: the status never
// changes here, so these listeners are never told anything. Written from this program's callers only.
package com.nordedex.isul.listeners;

import com.nordedex.isul.IsulActivation;

/**
 * Told when the status of the activation on this computer changes.
 */
public interface StatusListener extends ReleaseRequest {
    void onStatusChanged(IsulActivation activation);
}
