// Stand-in for org.virion.jam.framework.AuxilaryFrame from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.framework;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * A further window of a {@link DocumentFrame}'s document (for example one document opened in its own window).
 * Its save actions save that document.
 */
public abstract class AuxilaryFrame extends AbstractFrame {
    private final DocumentFrame documentFrame;

    private final Action saveAction = new AbstractAction("Save") {
        public void actionPerformed(ActionEvent e) {
            documentFrame.save();
        }
    };

    private final Action saveAsAction = new AbstractAction("Save As...") {
        public void actionPerformed(ActionEvent e) {
            documentFrame.saveAs();
        }
    };

    /**
     * @param documentFrame the frame of the document this window belongs to
     */
    public AuxilaryFrame(DocumentFrame documentFrame) {
        this.documentFrame = documentFrame;
        initializeComponents();
    }

    /**
     * Takes the title and icons of the document's frame.
     */
    @Override
    protected void initializeComponents() {
        setTitle(documentFrame.getTitle());
        setIconImages(documentFrame.getIconImages());
    }

    public Action getSaveAction() {
        return saveAction;
    }

    public Action getSaveAsAction() {
        return saveAsAction;
    }
}
