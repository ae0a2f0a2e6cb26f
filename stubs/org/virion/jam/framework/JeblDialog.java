// Stand-in for org.virion.jam.framework.JeblDialog from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.framework;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The plain dialog of the framework.
 */
public class JeblDialog extends JDialog {

    public JeblDialog(Frame owner) {
        super(owner);
    }

    public JeblDialog(Dialog owner) {
        super(owner);
    }

    public JeblDialog(Frame owner, String title) {
        super(owner, title);
    }
}
