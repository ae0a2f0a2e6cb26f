// Stand-in for org.virion.jam.framework.JeblFrame from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.framework;

import javax.swing.JFrame;

/**
 * The plain frame of the framework.
 */
public class JeblFrame extends JFrame {

    public JeblFrame(String title) {
        super(title);
    }
}
