/*
 * Shows a SplittableViewersPanel in its own window owned by the main Geneious frame, and registers
 * that window with DocumentFrameRegistry when it is built. The window's close button and
 * checkViewedDocumentsExist, which acts when a viewed document was deleted, both go through
 * tryClose. tryClose keeps the frame open while a viewer is saving or when clearing the panel does
 * not succeed. The frame also carries a sequence selection set from outside, which stays null
 * until setSequenceSelection is called.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.gui.SplittableViewersPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import org.virion.jam.framework.AuxilaryFrame;
import org.virion.jam.framework.DocumentFrame;

public class ISeekDocumentFrame extends AuxilaryFrame  {
    
    private final SplittableViewersPanel documentPanel;
    private SequenceSelection sequenceSelection;

    /**
     * Returns true only after the panel was cleared and the frame disposed; the saving check comes
     * first, so clear() is never called while a save is running.
     */
    public boolean tryClose() {
        if (documentPanel.isAnyViewerCurrentlySaving()) {
            Logs.info("disable close due to document currently saving");
        } else if (documentPanel.clear()) {
            dispose();
            return true;
        }
        return false;
    }
    
    public ISeekDocumentFrame(SplittableViewersPanel documentPanel) {
        super((DocumentFrame) GuiUtilities.getMainFrame());
        // The default close is turned off so that the window listener below is the only close path
        // and tryClose can refuse it.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                tryClose();
            }
        });
        this.documentPanel = documentPanel;
        GuiUtilities.setGeneiousWindowIcon(this);
        getSaveAction().setEnabled(false);
        getSaveAsAction().setEnabled(false);
        setSize(new Dimension(1024,720));
        // Called after setSize so the frame is centred over its owner using its final 1024x720
        // size.
        setLocationRelativeTo(getOwner());
        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(documentPanel, BorderLayout.CENTER);
        
        addWindowFocusListener(new WindowFocusListener() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
            }

            @Override
            public void windowLostFocus(WindowEvent e){
                // switch tool tips off and on again when focus is lost
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });

        // Registration comes last, once the panel and listeners are in place.
        DocumentFrameRegistry.addDocumentFrame(this);
    }
    
    public JComponent getExportableComponent() {
        // Returns the viewer wrapper selected at the time of the call, which may differ between
        // calls.
        return documentPanel.getSelectedViewerWrapper();
    }
    
    public void checkViewedDocumentsExist() {
        // Closing is attempted rather than forced, so a frame whose document was deleted still
        // stays open while a save is in progress or clear() fails.
        if(documentPanel.isAnyDocumentDeleted()) {
            tryClose();
        }
    }

    public SplittableViewersPanel getDocumentPanel() {
        return documentPanel;
    }

    public void setSequenceSelection(SequenceSelection sequenceSelection) {
        this.sequenceSelection = sequenceSelection;
    }

    @Nullable
    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }
}
