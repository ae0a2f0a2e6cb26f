// Stand-in for com.nordedex.isul.listeners.WindowFactory, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: no activation window is
// ever opened. Written from this program's callers only.
package com.nordedex.isul.listeners;

import java.awt.Window;

/**
 * Makes the window the activation pages are shown in.
 */
public interface WindowFactory extends ReleaseRequest {
    Window createDialog();
}
