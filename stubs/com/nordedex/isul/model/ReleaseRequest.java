// Stand-in for com.nordedex.isul.model.ReleaseRequest, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in refuses every
// request. Written from this program's callers only.
package com.nordedex.isul.model;

/**
 * What is to be released by a release request, one entry per activation.
 */
public interface ReleaseRequest {
    /** @return the activation to release */
    String getActivationId();
}
