// Stand-in for com.nordedex.isul.listeners.ReleaseRequest, part of ISUL, the online user licensing client library of
// the program's maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in only
// tells its listeners that a request was refused. Written from this program's callers only.
package com.nordedex.isul.listeners;

/**
 * Something that takes part in a request to the licensing service: the listeners and windows given with it.
 */
public interface ReleaseRequest {
}
