// Stand-in for com.nordedex.isul.listeners.ValidationListener, part of ISUL, the online user licensing client library
// of the program's maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in tells
// these listeners that each request was refused. Written from this program's callers only.
package com.nordedex.isul.listeners;

import com.nordedex.isul.IsulActivation;

/**
 * Told the licensing service's answer to a request.
 */
public interface ValidationListener extends ReleaseRequest {
    /**
     * @param reason     the request, e.g. "App Launch"
     * @param activation the answer
     */
    void onValidationFinished(String reason, IsulActivation activation);
}
