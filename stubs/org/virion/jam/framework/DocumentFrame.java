// Stand-in for org.virion.jam.framework.DocumentFrame from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.framework;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A frame that shows a document which can be saved to a file.
 */
public abstract class DocumentFrame extends AbstractFrame {
    private File file;

    /**
     * @return true if the document was written
     */
    protected abstract boolean writeToFile(File file) throws IOException;

    /**
     * Saves the document to the file it was last saved to, or asks for one if there is none yet.
     *
     * @return true if it was saved
     */
    public boolean save() {
        if (file == null) {
            return saveAs();
        }
        return write(file);
    }

    /**
     * Asks for a file and saves the document to it.
     *
     * @return true if it was saved
     */
    public boolean saveAs() {
        JFileChooser chooser = new JFileChooser();
        if (file != null) {
            chooser.setSelectedFile(file);
        }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        File chosen = chooser.getSelectedFile();
        if (!write(chosen)) {
            return false;
        }
        file = chosen;
        return true;
    }

    private boolean write(File target) {
        try {
            return writeToFile(target);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Could not save to " + target + ": " + e.getMessage(), "Save Failed", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
