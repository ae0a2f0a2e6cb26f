// Stand-in for org.virion.jam.framework.AbstractFrame from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.framework;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The base of the program's windows: a frame whose content can be exported (printed, saved as an image,
 * searched) and which can be asked to close.
 */
public abstract class AbstractFrame extends JFrame implements Exportable {

    /**
     * Builds the components of the frame.
     */
    protected abstract void initializeComponents();

    /**
     * Asks the frame to close, the same way as the window's close button does, so the frame's own close
     * handling (confirmations included) decides.
     *
     * @return true if the frame is no longer showing
     */
    public boolean requestClose() {
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        return !isShowing();
    }
}
