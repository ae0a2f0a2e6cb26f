package com.nordedex.iseek.application.isul;

import com.nordedex.iseek.application.b.MachineId;
import com.nordedex.iseek.application.b.MachineIdSources;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Component;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Helpers of the online licensing (ISUL) windows and machine identification.
 */
final class IsulUtilities {
    private IsulUtilities() {
    }

    /**
     * @return the window of the component, or the main window if there is none
     */
    static Window getWindow(Component component) {
        if (component instanceof Window) {
            return (Window) component;
        }
        Window window = component == null ? null : SwingUtilities.getWindowAncestor(component);
        return window != null ? window : GuiUtilities.getMainFrame();
    }

    /**
     * @return what identifies this computer: the operating system's machine id and the network cards' addresses
     */
    static List<String> getMachineIdentifiers() {
        return Arrays.asList(MachineIdSources.getMachineId(), MachineId.getInstance().describeParts());
    }
}
