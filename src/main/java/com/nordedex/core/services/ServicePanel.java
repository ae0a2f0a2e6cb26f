package com.nordedex.core.services;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.panels.StatusProvider;

/**
 * The panel the main window shows for the service selected in the service tree.
 * Subclasses (database panels, plugin panels...) override the selection hooks and close check they need.
 */
public class ServicePanel extends JPanel {

    private JComponent exportableComponent = null;

    /**
     * @return false if closing the panel now would lose work; a plain panel holds none, so true
     */
    public boolean canClose() {
        return true;
    }

    /**
     * Called when this panel has become the one the main window shows. A plain panel has nothing to set up,
     * so this does nothing here.
     */
    public void servicePanelSelected() {
        // nothing to set up for a plain panel; subclasses override
    }

    /**
     * Called when the main window stops showing this panel. A plain panel has nothing to release,
     * so this does nothing here.
     */
    public void servicePanelUnselected() {
        // nothing to release for a plain panel; subclasses override
    }

    /**
     * @return the component to print or save as an image for this panel, or null if there is none
     */
    public JComponent getExportableComponent() {
        return exportableComponent;
    }

    /**
     * @param exportableComponent the component to print or save as an image for this panel
     */
    public void setExportableComponent(JComponent exportableComponent) {
        this.exportableComponent = exportableComponent;
    }

    /**
     * @return the status shown in the main window's status bar for this panel, or null if the panel has none
     * (a plain panel has none)
     */
    public StatusProvider getStatusProvider() {
        return null;
    }
}
